/*
 * Handles requests the V2 EAI matcher accepts, taking the cache key from it as well. Instance
 * matching branches on the "supportApiCompress" metadata flag: "true" goes to the V2 matcher, and
 * any other value to the inherited V1 indexed-path check using the V1 EAI matcher.
 */
package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.v2.EAIMatcherV2;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.CollectionUtils;

@Order(Ordered.LOWEST_PRECEDENCE - 2000)
public class EAIMatcherDelegate extends DWMatcherDelegate {

    EAIMatcher eaiMatcher;
    EAIMatcherV2 eaiMatcherV2;

    public EAIMatcherDelegate(EAIMatcher eaiMatcher,EAIMatcherV2 eaiMatcherV2) {
        this.eaiMatcher=eaiMatcher;
        this.eaiMatcherV2=eaiMatcherV2;
    }

    @Override
    public boolean canApply(HttpUriRequest request) {
        return eaiMatcherV2.canApply(request);
    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        return eaiMatcherV2.getCacheKey(request);
    }

    public boolean match(Map<String, String> instanceMetadata, HttpUriRequest request,boolean versionAble) {
        // Null or empty metadata rejects the instance before the flag is read, so instances
        // without metadata never match these requests.
        if (CollectionUtils.isEmpty(instanceMetadata)) return false;
        //如果是V2环境，则使用V2匹配器
        String supportApiCompress = instanceMetadata.get("supportApiCompress");

        // The comparison is case-sensitive; a missing flag falls to V1.
        if ("true".equals(supportApiCompress)) {
            return eaiMatcherV2.match(instanceMetadata, request, versionAble);
        } else {
            //v1 和默认V1的eai接口
            if (instancePathMatchV1(instanceMetadata, request, eaiMatcher, versionAble)) return true;
            return false;
        }
    }
}
