package com.drarenor.loadbalance.matcher.delegate;

import com.drarenor.loadbalance.matcher.DWMatcher;

import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.cloud.client.ServiceInstance;

/**
 * Decides for one kind of request whether an instance serves it, by V2 or V1 metadata.
 */
public abstract class DWMatcherDelegate {

    public abstract boolean canApply(HttpUriRequest request);

    public abstract String getCacheKey(HttpUriRequest request);

    public abstract boolean match(Map<String, String> instanceMetadata, HttpUriRequest request, boolean versionAble);

    public boolean match(ServiceInstance serviceInstance, HttpUriRequest request, boolean versionAble) {
        return match(serviceInstance.getMetadata(), request, versionAble);
    }

    /**
     * V1 metadata: urlPath.N.version holds the patterns of versionable APIs, urlPath.N.default the
     * others, N read from 0 up to the first missing index.
     */
    public boolean instancePathMatchV1(Map<String, String> instanceMetadata, HttpUriRequest request, DWMatcher matcher, boolean versionAble) {
        String suffix = versionAble ? "version" : "default";
        for (int index = 0; ; index++) {
            String pattern = instanceMetadata.get("urlPath." + index + "." + suffix);
            if (pattern == null) {
                return false;
            }
            if (matcher.match(pattern, request)) {
                return true;
            }
        }
    }
}
