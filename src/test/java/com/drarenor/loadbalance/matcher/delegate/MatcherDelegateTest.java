/*
 * Exercises the url-path, EAI and EAI-callback matcher delegates against two instance-metadata
 * layouts. V1 holds path patterns or EAI ids under urlPath.N.default and urlPath.N.version keys.
 * V2 holds supportApiCompress, a server context path and dwapi.N entries of the form value|tag.
 * The third argument of match is true to consult versionable entries and false for default ones.
 * urlPathDelegate is public static so the balancer test can build the same delegate.
 */
package com.drarenor.loadbalance.matcher.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.UrlPathMatcher;
import com.drarenor.loadbalance.matcher.v2.EAICallBackMatcherV2;
import com.drarenor.loadbalance.matcher.v2.EAIMatcherV2;
import com.drarenor.loadbalance.matcher.v2.UrlPathMatcherV2;
import com.drarenor.loadbalance.util.HttpRouteUtils;

import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.Test;

public class MatcherDelegateTest {

    static final Map<String, String> V1 = Map.of("urlPath.0.default", "/api/users", "urlPath.1.default", "/api/orders/**",
            "urlPath.2.default", "eai.order.create", "urlPath.3.default", "eai.order.done", "urlPath.0.version", "/api/v/**");
    static final Map<String, String> V2 = Map.of("supportApiCompress", "true", "server_context_path", "ctx",
            "dwapi.0", "no-tag-entry", "dwapi.1", "/api/users|16", "dwapi.2", "user/get|2", "dwapi.3", "/x/IUserService/get|1",
            "dwapi.4", "/api/items|48", "dwapi.5", "eai.order.create|4", "dwapi.6", "eai.order.done|8", "dwapi.7", "/ignored|16");

    /**
     * Each test method gets fresh delegates. The url-path delegate has its two matchers assigned
     * straight to its fields.
     */
    UrlPathMatcherDelegate path = urlPathDelegate();
    EAIMatcherDelegate eai = new EAIMatcherDelegate(new EAIMatcher(), new EAIMatcherV2());
    /**
     * The argument order differs from EAIMatcherDelegate: the v2 callback matcher comes first,
     * then the EAI matcher, then the v1 callback matcher.
     */
    EAICallBackMatcherDelegate callback = new EAICallBackMatcherDelegate(new EAICallBackMatcherV2(), new EAIMatcher(), new EAICallBackMatcher());

    public static UrlPathMatcherDelegate urlPathDelegate() {
        UrlPathMatcherDelegate delegate = new UrlPathMatcherDelegate();
        delegate.urlPathMatcher = new UrlPathMatcher();
        delegate.urlPathMatcherV2 = new UrlPathMatcherV2();
        return delegate;
    }

    static HttpUriRequest get(String path) {
        return new HttpGet("http://svc" + path);
    }

    /**
     * Every EAI request uses the same path, /eai, so only the header and its id can decide a
     * match.
     */
    static HttpUriRequest withHeader(String header, String apiId) {
        HttpUriRequest request = get("/eai");
        request.addHeader(header, apiId);
        return request;
    }

    @Test
    void v1PathPatternsExactAntTrailingSlashAndExtension() {
        // An exact entry, an Ant ** pattern spanning two segments, a trailing slash and a .json
        // suffix all match. /api/accounts appears in no entry.
        assertTrue(path.match(V1, get("/api/users"), false));
        assertTrue(path.match(V1, get("/api/orders/7/lines"), false));
        assertTrue(path.match(V1, get("/api/users/"), false));
        assertTrue(path.match(V1, get("/api/users.json"), false));
        assertFalse(path.match(V1, get("/api/accounts"), false));
    }

    @Test
    void v1VersionableEntriesAreSeparateFromDefaultOnes() {
        assertTrue(path.match(V1, get("/api/v/1"), true));
        assertFalse(path.match(V1, get("/api/v/1"), false));
        assertFalse(path.match(V1, get("/api/users"), true));
    }

    @Test
    void v2RestfulStandardRestfulAndVersionable() {
        // V2 paths must carry the ctx prefix from server_context_path, so the bare /api/users
        // fails. user/get, tagged 2, is reached as /ctx/restful/standard/user/get. /api/items,
        // tagged 48, matches only with the versionable flag.
        assertTrue(path.match(V2, get("/ctx/api/users"), false));
        assertTrue(path.match(V2, get("/ctx/restful/standard/user/get"), false));
        assertFalse(path.match(V2, get("/api/users"), false));
        assertTrue(path.match(V2, get("/ctx/api/items"), true));
        assertFalse(path.match(V2, get("/ctx/api/items"), false));
    }

    @Test
    void v2ServiceInterfaceByGetAndByPost() {
        // /x/IUserService/get, tagged 1, is matched by GET on /ctx/api/x/user and by POST on the
        // full /ctx/api/x/user/get. /ctx/api/x/order has no entry.
        assertTrue(path.match(V2, get("/ctx/api/x/user"), false));
        assertTrue(path.match(V2, new HttpPost("http://svc/ctx/api/x/user/get"), false));
        assertFalse(path.match(V2, get("/ctx/api/x/order"), false));
    }

    @Test
    void v2EntryAfterAGapOrWithoutTagIsNotRead() {
        // Here no server_context_path is set and dwapi.1 is absent. /api/users, listed only as
        // dwapi.2 after that gap, must not match.
        Map<String, String> gap = Map.of("supportApiCompress", "true", "dwapi.0", "no-tag-entry", "dwapi.2", "/api/users|16");
        assertFalse(path.match(gap, get("/api/users"), false));
    }

    @Test
    void eaiAndCallbackMatchByTheirHeaders() {
        // eai applies only to the EAI API header, not to the callback header, and its cache key is
        // the header's id. Each delegate matches its own id in both V1 and V2 metadata, but not
        // the id meant for the other kind.
        HttpUriRequest call = withHeader(HttpRouteUtils.EAI_API_HEADER, "eai.order.create");
        HttpUriRequest done = withHeader(HttpRouteUtils.EAI_CALLBACK_API_HEADER, "eai.order.done");
        assertTrue(eai.canApply(call));
        assertFalse(eai.canApply(done));
        assertEquals("eai.order.create", eai.getCacheKey(call));
        assertTrue(eai.match(V2, call, false));
        assertTrue(eai.match(V1, call, false));
        assertTrue(callback.canApply(done));
        assertTrue(callback.match(V2, done, false));
        assertTrue(callback.match(V1, done, false));
        assertFalse(callback.match(V2, withHeader(HttpRouteUtils.EAI_CALLBACK_API_HEADER, "eai.order.create"), false));
        assertFalse(eai.match(V2, withHeader(HttpRouteUtils.EAI_API_HEADER, "eai.order.done"), false));
    }
}
