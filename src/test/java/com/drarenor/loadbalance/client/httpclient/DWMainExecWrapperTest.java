package com.drarenor.loadbalance.client.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.exception.DWInstanceServiceNotFoundException;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.execchain.ClientExecChain;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

class DWMainExecWrapperTest {

    /**
     * Routes in the order the wrapped chain received them. JUnit creates a new test instance for
     * each test method, so index 0 is that test's first recorded call.
     */
    final List<HttpRoute> executed = new ArrayList<>();
    /**
     * Returns null as the response, since the tests read only the route.
     */
    final ClientExecChain mainExec = (route, request, context, execAware) -> {
        executed.add(route);
        return null;
    };

    /**
     * defaultModel goes in as the wrapper's third constructor argument. host becomes the route's
     * target, and only "svc" is registered with the discovery client.
     */
    void execute(boolean defaultModel, String host) throws Exception {
        SimpleDiscoveryProperties properties = new SimpleDiscoveryProperties();
        DefaultServiceInstance instance = new DefaultServiceInstance("a", "svc", "127.0.0.1", 9001, false, Map.of());
        properties.setInstances(Map.of("svc", List.of(instance)));
        DWLoadBalancerClientFactory factory = mock(DWLoadBalancerClientFactory.class);
        ServiceInstanceChooser chooser = mock(ServiceInstanceChooser.class);
        // The chooser is returned for "svc" only; for any other name the mocked factory gives
        // Mockito's default, null.
        when(chooser.choose("svc")).thenReturn(instance);
        when(factory.getInstance("svc")).thenReturn(chooser);
        HttpClientContext context = HttpClientContext.create();
        DWLoadBalanceUtils.setDecentralized(context, true);
        new DWMainExecWrapper(new SimpleDiscoveryClient(properties), factory, defaultModel, new MultipleAPPProperties())
                .wrapperProtocolExec(mainExec)
                .execute(new HttpRoute(new HttpHost(host)), HttpRequestWrapper.wrap(new HttpGet("/x")), context, null);
    }

    @Test
    void serviceNameRunsOnTheChosenInstance() throws Exception {
        execute(true, "svc");
        assertEquals(new HttpHost("127.0.0.1", 9001), executed.get(0).getTargetHost());
    }

    @Test
    void noInstanceFailsInDefaultModelAndKeepsTheRouteInAttemptModel() throws Exception {
        assertThrows(DWInstanceServiceNotFoundException.class, () -> execute(true, "other"));
        // With the flag false, the same unknown host reaches the chain as it was, keeping host
        // name "other".
        execute(false, "other");
        assertEquals("other", executed.get(0).getTargetHost().getHostName());
    }
}
