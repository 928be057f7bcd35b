/*
 * Binds the inherited dwapi lookup to the EAI header and the EAI_TAG bit. A request applies when
 * it carries that header, and an instance matches when one of its entries has the header's API id
 * with the EAI bit.
 */
package com.drarenor.loadbalance.matcher.v2;

import com.drarenor.loadbalance.util.HttpRouteUtils;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * V2 matcher for an EAI call, which names its API id in the {@link HttpRouteUtils#EAI_API_HEADER} header.
 */
public class EAIMatcherV2 extends DWAbstractMatcherV2 {

    @Override
    public boolean canApply(HttpUriRequest httpUriRequest) {
        return httpUriRequest.containsHeader(HttpRouteUtils.EAI_API_HEADER);
    }

    @Override
    public String getCacheKey(HttpUriRequest httpUriRequest) {
        // This throws NullPointerException when the header is absent, so call it only after
        // canApply has returned true.
        return httpUriRequest.getFirstHeader(HttpRouteUtils.EAI_API_HEADER).getValue();
    }

    @Override
    public boolean match(Map<String, String> metadata, HttpUriRequest httpUriRequest, boolean versionAble) {
        // An entry "x|36" matches a versionable request whose header is x, because 36 includes
        // both 4 and 32.
        return matchApiId(metadata, httpUriRequest, HttpRouteUtils.EAI_API_HEADER, EAI_TAG, versionAble);
    }
}
