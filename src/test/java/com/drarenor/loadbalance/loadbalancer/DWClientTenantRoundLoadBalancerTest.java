/*
 * Runs DWClientTenantRoundLoadBalancer over three discovered "svc" instances whose metadata lists
 * v1 url paths, one of them under version "v2". Before each choose, tenant and request are set
 * through DWLoadBalanceRequestUtils. A tenant-to-version function, a region filter driven by the
 * regionOpen field and the shared url-path matcher delegate then decide which instances qualify.
 */
package com.drarenor.loadbalance.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.drarenor.loadbalance.exception.DWAPIServiceNotFoundException;
import com.drarenor.loadbalance.exception.DWStateModeServiceNotFoundException;
import com.drarenor.loadbalance.matcher.delegate.MatcherDelegateTest;
import com.drarenor.loadbalance.util.DWLoadBalanceRequestUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;

class DWClientTenantRoundLoadBalancerTest {

    static DefaultServiceInstance instance(String id, Map<String, String> metadata) {
        return new DefaultServiceInstance(id, "svc", id, 80, false, metadata);
    }

    final SimpleDiscoveryProperties properties = new SimpleDiscoveryProperties();
    /**
     * The region predicate reads this field every time it is evaluated, so setting it to false
     * makes it reject every instance.
     */
    boolean regionOpen = true;
    final DWClientTenantRoundLoadBalancer balancer;

    DWClientTenantRoundLoadBalancerTest() throws Exception {
        // v2-a lists /a only as a versionable path under version v2. default-a lists /a and /b as
        // default paths, and default-b lists only /a.
        properties.setInstances(Map.of("svc", List.of(
                instance("v2-a", Map.of("version", "v2", "urlPath.0.version", "/a")),
                instance("default-a", Map.of("urlPath.0.default", "/a", "urlPath.1.default", "/b")),
                instance("default-b", Map.of("urlPath.0.default", "/a")))));
        balancer = new DWClientTenantRoundLoadBalancer(new SimpleDiscoveryClient(properties),
                tenantId -> "t1".equals(tenantId) ? "v2" : "t2".equals(tenantId) ? "v9" : "default", "svc",
                mock(NacosServerListWatcher.class), tenantId -> Optional.<Predicate<? super ServiceInstance>>of(instance -> regionOpen),
                List.of(MatcherDelegateTest.urlPathDelegate()));
    }

    String choose(String tenantId, String path) {
        DWLoadBalanceRequestUtils.setTenantId(tenantId);
        DWLoadBalanceRequestUtils.setRequest(new HttpGet("http://svc" + path));
        return balancer.choose("svc").getInstanceId();
    }

    @Test
    void tenantVersionFirstThenDefaultVersion() {
        // t1 on /a finds v2-a under its version. On /b, v2-a has no entry, so the choice falls
        // back to the default instances, where only default-a lists /b. t2's v9 has no instance at
        // all and takes the same fallback.
        assertEquals("v2-a", choose("t1", "/a"));
        assertEquals("default-a", choose("t1", "/b"));
        assertEquals("default-a", choose("t2", "/b"));
    }

    @Test
    void roundRobinBetweenMatches() {
        // Two /a choices in a row must differ, so default-a and default-b take turns.
        assertNotEquals(choose(null, "/a"), choose(null, "/a"));
    }

    @Test
    void nothingMatchesOrRegionRemovesAll() {
        // /c is in no instance's metadata and gives DWAPIServiceNotFoundException. With the region
        // closed even /a fails, with the state-mode exception instead.
        assertThrows(DWAPIServiceNotFoundException.class, () -> choose(null, "/c"));
        regionOpen = false;
        assertThrows(DWStateModeServiceNotFoundException.class, () -> choose(null, "/a"));
    }
}
