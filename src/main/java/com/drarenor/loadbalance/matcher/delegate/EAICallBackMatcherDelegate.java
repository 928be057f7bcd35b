/*
 * Handles requests the V2 EAI callback matcher accepts; that matcher also supplies the cache key.
 * Per-instance matching branches on the "supportApiCompress" metadata flag. Flagged instances are
 * matched by the V2 matcher against their metadata. Others go through the inherited V1
 * indexed-path check with the V1 callback matcher.
 */
package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.v2.EAICallBackMatcherV2;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * When delegates are sorted by this order, it comes after EAIMatcherDelegate (LOWEST_PRECEDENCE -
 * 2000) and before UrlPathMatcherDelegate.
 */
@Order(Ordered.LOWEST_PRECEDENCE - 1000)
public class EAICallBackMatcherDelegate extends DWMatcherDelegate {

    EAICallBackMatcherV2 eaiCallBackMatcherV2;
    EAIMatcher eaiMatcher;
    EAICallBackMatcher eaiCallBackMatcher;

    public EAICallBackMatcherDelegate(EAICallBackMatcherV2 eaiCallBackMatcherV2,EAIMatcher eaiMatcher,EAICallBackMatcher eaiCallBackMatcher) {
        this.eaiCallBackMatcherV2=eaiCallBackMatcherV2;
        this.eaiMatcher=eaiMatcher;
        this.eaiCallBackMatcher=eaiCallBackMatcher;
    }

    @Override
    public boolean canApply(HttpUriRequest request) {
        return eaiCallBackMatcherV2.canApply(request);
    }

    @Override
    public String getCacheKey(HttpUriRequest request) {
        return eaiCallBackMatcherV2.getCacheKey(request);
    }

    /**
     * Only the exact lowercase string "true" selects V2; "TRUE", a missing key or any other value
     * takes the V1 path. instanceMetadata must be non-null, since get is called on it without a
     * check.
     */
    public boolean match(Map<String, String> instanceMetadata, HttpUriRequest request,boolean versionAble) {
        //如果是V2环境，则使用V2匹配器
        String supportApiCompress = instanceMetadata.get("supportApiCompress");
        //先处理V2版本
        if ("true".equals(supportApiCompress)) {
            return eaiCallBackMatcherV2.match(instanceMetadata, request, versionAble);
        } else {
            //v1 和默认V1的eai回调接口
            if (instancePathMatchV1(instanceMetadata, request, eaiCallBackMatcher, versionAble)) return true;
            return false;
        }
    }
}
