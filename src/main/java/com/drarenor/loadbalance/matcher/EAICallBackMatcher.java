package com.drarenor.loadbalance.matcher;

import com.drarenor.loadbalance.util.HttpRouteUtils;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * V1 matcher for an EAI callback: the metadata value must equal the API id that the request names in its
 * {@link HttpRouteUtils#EAI_CALLBACK_API_HEADER} header.
 */
public class EAICallBackMatcher implements DWMatcher {

    @Override
    public boolean match(String pattern, HttpUriRequest request) {
        Header header = request.getFirstHeader(HttpRouteUtils.EAI_CALLBACK_API_HEADER);
        return header != null && pattern.equals(header.getValue());
    }
}
