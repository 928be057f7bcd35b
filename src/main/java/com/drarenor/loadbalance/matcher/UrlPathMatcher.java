/*
 * Matches a request's URI path against an Ant-style pattern with lenient variants, and uses the
 * path as cache key; it accepts every request.
 */
package com.drarenor.loadbalance.matcher;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.AntPathMatcher;

@Order(Ordered.LOWEST_PRECEDENCE)
public class UrlPathMatcher implements DWMatcher {

    AntPathMatcher pathMatcher=new AntPathMatcher();

    public boolean canApply(HttpUriRequest request) {
        return true;
    }

    public String getCacheKey(HttpUriRequest request) {
        return  request.getURI().getPath();
    }

    @Override
    public boolean match(String pattern, HttpUriRequest request) {
        return match(pattern, request.getURI().getPath());
    }

    /**
     * Checks in order: exact equality, the Ant pattern, the pattern plus a trailing slash, and,
     * only for patterns without a dot, the pattern plus ".*". Example: "/api/users" matches
     * "/api/users/" and "/api/users.json", while "/v1.0/users" gets no extension variant because
     * it already contains a dot.
     */
    private boolean match(String pattern, String lookupPath) {
        if (pattern.equals(lookupPath)) {
            return true;
        }

        if (this.pathMatcher.match(pattern, lookupPath)) {
            return true;
        }
        // also accept the path with a trailing slash
        if (!pattern.endsWith("/") && this.pathMatcher.match(pattern + "/", lookupPath)) {
            return true;
        }
        // a pattern without an extension also matches the path with any extension
        boolean hasSuffix = (pattern.indexOf('.') != -1);
        if (!hasSuffix && this.pathMatcher.match(pattern + ".*", lookupPath)) {
            return true;
        }

        return false;
    }

    /**
     * True whenever java.net.URI can parse the string, so relative paths also pass; only syntax is
     * checked.
     */
    public static boolean isValidUrl(String urlString) {
        try {
            new URI(urlString);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }



}
