package com.drarenor.loadbalance.matcher;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * V1 matcher: tells whether one instance metadata value accepts the request.
 */
public interface DWMatcher {

    boolean match(String pattern, HttpUriRequest request);
}
