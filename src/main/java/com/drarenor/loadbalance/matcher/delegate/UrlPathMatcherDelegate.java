/*
 * Catch-all delegate: it accepts every request and uses the raw URI path as the cache key. An
 * instance whose metadata sets "supportApiCompress" to "true" is matched by the V2 path matcher;
 * any other instance goes through the inherited V1 indexed-path check. Both matchers are
 * field-injected.
 */
package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.UrlPathMatcher;
import com.drarenor.loadbalance.matcher.v2.UrlPathMatcherV2;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Order(Ordered.LOWEST_PRECEDENCE)
public class UrlPathMatcherDelegate extends DWMatcherDelegate {

   @Autowired
   UrlPathMatcher urlPathMatcher;
   @Autowired
   UrlPathMatcherV2 urlPathMatcherV2;

    @Override
    public boolean canApply(HttpUriRequest request) {
        // Because this always accepts, any delegate placed after this one in the list is never
        // chosen.
        return true;
    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        return request.getURI().getPath();
    }


    public boolean match(Map<String, String> instanceMetadata, HttpUriRequest request,boolean versionAble) {
        String supportApiCompress=instanceMetadata.get("supportApiCompress");

        if("true".equals(supportApiCompress)){
            return urlPathMatcherV2.match(instanceMetadata,request,versionAble);
        }else{
            if(instancePathMatchV1(instanceMetadata, request,urlPathMatcher,versionAble)) return true;
            return false;
        }
    }
}
