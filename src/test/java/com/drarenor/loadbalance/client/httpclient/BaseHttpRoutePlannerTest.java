/*
 * Checks two parts of the route planners. First, the client RequestConfig built from a
 * LoadbalanceRequestConfig carries its connection-request and socket timeouts over. Second, the
 * re-route planner hands beforeLoadbalance the host returned by the route-process extension
 * registered for the current context class loader, not the request's own host.
 */
package com.drarenor.loadbalance.client.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.loadbalance.client.httpclient.reroute.DWDefaultReRoutePlanner;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.extend.spi.DWRouteProcess;
import com.drarenor.loadbalance.extend.spi.DWRouteProcessServiceLocated;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.jupiter.api.Test;

class BaseHttpRoutePlannerTest {

    @Test
    void requestConfigTakesTheConnectionRequestAndSocketTimeouts() {
        LoadbalanceRequestConfig config = new LoadbalanceRequestConfig();
        config.setConnectionRequestTimeout(100);
        config.setSocketTimeout(2000);
        // Only the properties and the config are real constructor arguments; the rest are null,
        // since the test calls nothing but getClientRequestConfig on the same config.
        RequestConfig requestConfig = new DWDefaultHttpLoadbalanceRoute(new AuthenProperties(), null, null, null,
                new MultipleAPPProperties(), config).getClientRequestConfig(config);
        assertEquals(100, requestConfig.getConnectionRequestTimeout());
        assertEquals(2000, requestConfig.getSocketTimeout());
    }

    @Test
    void reRoutePlannerBalancesTheHostThatAnExtensionGives() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // put returns whatever process this loader had before, so the finally block can restore
        // it. The lambda ignores its inputs and always answers host "processed".
        DWRouteProcess previous = DWRouteProcessServiceLocated.extendProcessMap.put(loader, (host, request) -> new HttpHost("processed"));
        List<HttpHost> balanced = new ArrayList<>();
        try {
            // The anonymous subclass replaces beforeLoadbalance so that it records the host it is
            // given instead of balancing it. The token lambda answers "t1" for any token.
            new DWDefaultReRoutePlanner(new AuthenProperties(), null, token -> "t1", null, new MultipleAPPProperties(), new LoadbalanceRequestConfig()) {
                public void beforeLoadbalance(HttpHost httpHost, HttpRequest request, HttpContext context) {
                    balanced.add(httpHost);
                }
            }.determineRoute(new HttpHost("original"), new HttpGet("http://original/api/x"), new BasicHttpContext());
        } finally {
            // compute removes the key when previous is null, so a loader that had no entry before
            // the test has none after it.
            DWRouteProcessServiceLocated.extendProcessMap.compute(loader, (key, value) -> previous);
        }
        // Exactly one host must reach beforeLoadbalance, and it must be the extension's host, not
        // "original".
        assertEquals(List.of(new HttpHost("processed")), balanced);
    }
}
