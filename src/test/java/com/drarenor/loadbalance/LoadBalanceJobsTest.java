/*
 * Starts a Nacos naming server on a free port and five loopback HTTP servers that each answer any
 * path with their own name, registers them under the services demo and second with version,
 * URL-path and region metadata, writes tenant and region settings with ApolloFiles, then boots
 * Host through auto-configuration. Tests send requests through the route planners and check which
 * server answered, or call the metadata publisher and read Nacos back. The contexts, servers and
 * naming client are static and shared, so published metadata accumulates across tests; the two
 * multi-app tests run last through Order.
 */
package com.drarenor.loadbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.iam.UserTokenService;
import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWHttpClientBuild;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;
import com.drarenor.loadbalance.client.httpclient.reroute.DWAttemptReRoutePlanner;
import com.drarenor.loadbalance.client.httpclient.reroute.DWDefaultReRoutePlanner;
import com.drarenor.loadbalance.exception.DWAPIServiceNotFoundException;
import com.drarenor.loadbalance.exception.DWInstanceServiceNotFoundException;
import com.drarenor.loadbalance.loadbalancer.DWClientTenantRoundLoadBalancer;
import com.drarenor.loadbalance.multiple.module.service.MultipleUpdateMetadataService;
import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.region.DefaultRegionSwitch;
import com.drarenor.loadbalance.service.IUpdateMetadataService;
import com.drarenor.loadbalance.support.ApolloFiles;
import com.drarenor.stub.nacos.NacosNamingServer;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.obnenia.component.loadbalance.api.LoadbalanceClassLoaderProvider;
import com.obnenia.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;
import com.obnenia.component.loadbalance.api.MaintainServiceNamingClientProxy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Each job through the auto-configuration, with the Nacos stand-in and loopback HTTP instances.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoadBalanceJobsTest {

    /** The host's beans, given as a hosting application gives them. */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class Host {
        @Bean
        SpringContextUtils springContextUtils() {
            return new SpringContextUtils();
        }

        /**
         * Maps token tok-1 to tenant t1; tokenGivesTheTenantThroughIam relies on this and on any
         * other token, such as forged, failing to resolve.
         */
        @Bean
        UserTokenService dwUserTokenService() {
            return new UserTokenService(Map.of("tok-1", "t1"));
        }

        @Bean
        LoadbalanceClassLoaderProvider loadbalanceClassLoaderProvider() {
            // The application loader is the loader of this anonymous class, and there are no
            // module loaders.
            return new LoadbalanceClassLoaderProvider() {
                public ClassLoader getApplicationClassLoader() {
                    return getClass().getClassLoader();
                }

                public Map<String, ClassLoader> getModuleClassLoaders() {
                    return Map.of();
                }
            };
        }

        @Bean
        LoadbalanceSourceAppAwareProvider loadbalanceSourceAppAwareProvider() {
            // Answers false for any appId starting with app, which covers app1, app2 and app3 of
            // the multi-app tests, and true for every other id.
            return appId -> !appId.startsWith("app");
        }

        @Bean
        DWNamingClientProxy dwNamingClientProxy(@Value("${spring.cloud.nacos.discovery.server-addr}") String serverAddr) throws Exception {
            // The spy lets real calls through to the naming server while
            // eaiApiIdsReachTheServiceMetadataOnce counts its updateService calls; the address
            // comes from the same property passed at startup.
            return spy(new MaintainServiceNamingClientProxy(serverAddr));
        }
    }

    static NacosNamingServer nacos;
    static NamingService naming;
    static final Map<String, HttpServer> servers = new HashMap<>();
    static ConfigurableApplicationContext context;
    static ConfigurableApplicationContext multipleAppContext;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds a free port, read back through getPort.
        nacos = new NacosNamingServer(0);
        nacos.start();
        // A separate naming client, used by the tests to register instances and read metadata
        // directly, apart from the application's own discovery.
        naming = NamingFactory.createNamingService("127.0.0.1:" + nacos.getPort());
        for (String name : List.of("A1", "A2", "B", "C", "self")) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The body is the server's name, so each response tells which instance the balancer
            // chose.
            server.createContext("/", exchange -> {
                byte[] body = name.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            servers.put(name, server);
        }
        register("demo", "A1", Map.of("version", "v2", "urlPath.0.version", "/api/**"));
        register("demo", "A2", Map.of("version", "v2", "urlPath.0.version", "/api/**"));
        register("demo", "B", Map.of("urlPath.0.default", "/api/**", "APPIMAGENAME", "img", "STATEMODE", "east"));
        register("demo", "C", Map.of("urlPath.0.default", "/api/**", "APPIMAGENAME", "img", "STATEMODE", "west"));
        // Under second, both instances serve every path by default, for
        // deregisteredInstanceIsNoLongerChosen.
        register("second", "A1", Map.of("urlPath.0.default", "/**"));
        register("second", "A2", Map.of("urlPath.0.default", "/**"));
        // demo_tv maps v2 to tenant t1, demo_ar makes east the active region of image img, and
        // demo_img_tr lists tenant t3 under west.
        ApolloFiles.write("demo_tv", "v2=t1\n");
        ApolloFiles.write("demo_ar", "img=east\n");
        ApolloFiles.write("demo_img_tr", "west=t3\n");
        context = start(false);
    }

    /**
     * The application registers itself as self-app at the self server's port; watching is off, the
     * body limit is 16 bytes, and multipleApp switches the mode for the whole context.
     */
    static ConfigurableApplicationContext start(boolean multipleApp) {
        return new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run(
                "--spring.cloud.nacos.discovery.server-addr=127.0.0.1:" + nacos.getPort(),
                "--spring.cloud.nacos.discovery.service=self-app",
                "--spring.cloud.nacos.discovery.ip=127.0.0.1",
                "--spring.cloud.nacos.discovery.port=" + port("self"),
                "--spring.cloud.nacos.discovery.metadata.supportApiCompress=true",
                "--spring.cloud.nacos.discovery.watch.enabled=false",
                "--dw.loadbalance.enable-request-size-limit=true",
                "--dw.loadbalance.max-request-size=16",
                "--dw.loadbalance.multiple-app=" + multipleApp);
    }

    @AfterAll
    static void stop() throws Exception {
        // Both contexts close before the naming client, the HTTP servers and the naming server
        // stop.
        context.close();
        // The multi-app context exists only if a multi-app test ran.
        if (multipleAppContext != null) {
            multipleAppContext.close();
        }
        naming.shutDown();
        servers.values().forEach(server -> server.stop(0));
        nacos.stop();
    }

    /**
     * An unknown server name throws NullPointerException here.
     */
    static int port(String server) {
        return servers.get(server).getAddress().getPort();
    }

    static Instance instance(String server, Map<String, String> metadata) {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port(server));
        instance.setMetadata(metadata);
        return instance;
    }

    /**
     * No group is given, so the instance goes into Nacos's default group.
     */
    static void register(String service, String server, Map<String, String> metadata) throws Exception {
        naming.registerInstance(service, instance(server, metadata));
    }

    /**
     * Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
     * last name. A new client is built and closed for every request, and the handler returns the
     * body whatever the status.
     */
    static String send(HttpClientBuilder builder, HttpRoutePlanner planner, HttpUriRequest request, String... headers) throws Exception {
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        try (CloseableHttpClient client = builder.setRoutePlanner(planner).build()) {
            return client.execute(request, response -> EntityUtils.toString(response.getEntity()));
        }
    }

    static String get(Class<? extends HttpRoutePlanner> planner, String url, String... headers) throws Exception {
        return send(HttpClientBuilder.create(), context.getBean(planner), new HttpGet(url), headers);
    }

    /**
     * Unlike get, the client is built by DWHttpClientBuild around the factory's wrapper for the
     * given model.
     */
    static String reroute(Class<? extends HttpRoutePlanner> planner, boolean defaultModel, HttpUriRequest request, String... headers) throws Exception {
        DWMainExecWrapperFactory factory = context.getBean(DWMainExecWrapperFactory.class);
        return send(DWHttpClientBuild.create(factory.getWrapper(defaultModel)), context.getBean(planner), request, headers);
    }

    /**
     * Sends count requests as tenant t1 to /api/x of the service and collects the distinct
     * answering names; a set of two shows both instances were chosen.
     */
    static Set<String> answers(int count, String service) throws Exception {
        Set<String> answers = new HashSet<>();
        for (int i = 0; i < count; i++) {
            answers.add(get(DWDefaultHttpLoadbalanceRoute.class, "http://" + service + "/api/x", "routeKey", "t1"));
        }
        return answers;
    }

    @Test
    void defaultPlannerRoutesTenantToItsVersionRoundRobin() throws Exception {
        // Tenant t1 maps to v2, so two requests reach A1 and A2, one each; nosuch has no
        // instances, and /other matches no urlPath of demo.
        assertEquals(Set.of("A1", "A2"), answers(2, "demo"));
        assertThrows(DWInstanceServiceNotFoundException.class, () -> get(DWDefaultHttpLoadbalanceRoute.class, "http://nosuch/api/x"));
        assertThrows(DWAPIServiceNotFoundException.class, () -> get(DWDefaultHttpLoadbalanceRoute.class, "http://demo/other"));
    }

    @Test
    void attemptPlannerSendsUnknownServiceToTheOriginalHost() throws Exception {
        // localhost with B's port is no registered service, so the attempt planner keeps the URL's
        // own host and B answers.
        assertEquals("B", get(DWAttemptHttpLoadbalanceRoute.class, "http://localhost:" + port("B") + "/api/x"));
    }

    @Test
    void reRoutePlannersReachAChosenInstanceOrFallBack() throws Exception {
        assertTrue(Set.of("A1", "A2").contains(reroute(DWDefaultReRoutePlanner.class, true, new HttpGet("http://demo/api/x"), "routeKey", "t1")));
        // Without a tenant only the default-path instances B and C remain, and the active region
        // east leaves B.
        assertEquals("B", reroute(DWAttemptReRoutePlanner.class, false, new HttpGet("http://demo/api/x")));
        // As at 636, an unknown host falls back to the URL's own host, here C.
        assertEquals("C", reroute(DWAttemptReRoutePlanner.class, false, new HttpGet("http://localhost:" + port("C") + "/api/x")));
    }

    @Test
    void listedTenantReachesItsRegion() throws Exception {
        // t3 is listed under west, so it reaches C, twice in a row; t4 is listed nowhere and goes
        // to the active region east, B.
        assertEquals("C", get(DWDefaultHttpLoadbalanceRoute.class, "http://demo/api/x", "routeKey", "t3"));
        assertEquals("C", get(DWDefaultHttpLoadbalanceRoute.class, "http://demo/api/x", "routeKey", "t3"));
        assertEquals("B", get(DWDefaultHttpLoadbalanceRoute.class, "http://demo/api/x", "routeKey", "t4"));
    }

    @Test
    void tokenGivesTheTenantThroughIam() throws Exception {
        // tok-1 resolves to t1 through UserTokenService, so a v2 instance answers.
        assertTrue(Set.of("A1", "A2").contains(get(DWDefaultHttpLoadbalanceRoute.class, "http://demo/api/x", "token", "tok-1")));
        // HttpClient wraps the failure in ClientProtocolException; the resolver's message is on
        // the cause.
        ClientProtocolException failure = assertThrows(ClientProtocolException.class,
                () -> get(DWDefaultHttpLoadbalanceRoute.class, "http://demo/api/x", "token", "forged"));
        assertEquals("get TenantId fail", failure.getCause().getMessage());
    }

    @Test
    void falseFlagSendsOneRequestToTheOriginalHost() throws Exception {
        // The flag covers one request: the first goes straight to C's host and port, the second
        // treats localhost as a service name and finds no instance.
        DWLoadBalanceUtils.setLoadBalanceFlag(false);
        assertEquals("C", get(DWDefaultHttpLoadbalanceRoute.class, "http://localhost:" + port("C") + "/api/x"));
        assertThrows(DWInstanceServiceNotFoundException.class, () -> get(DWDefaultHttpLoadbalanceRoute.class, "http://localhost:" + port("C") + "/api/x"));
    }

    @Test
    void bodyOverTheMaximumIsRefused() throws Exception {
        // A POST without a body passes the size check and, with no tenant, reaches B.
        assertEquals("B", reroute(DWDefaultReRoutePlanner.class, true, new HttpPost("http://demo/api/x")));
        HttpPost post = new HttpPost("http://demo/api/x");
        // This body is 32 bytes in UTF-8, twice the 16-byte limit set at startup.
        post.setEntity(new StringEntity("a body longer than sixteen bytes", StandardCharsets.UTF_8));
        RuntimeException failure = assertThrows(RuntimeException.class, () -> reroute(DWDefaultReRoutePlanner.class, true, post));
        assertEquals("request body too large", failure.getMessage());
    }

    @Test
    void deregisteredInstanceIsNoLongerChosen() throws Exception {
        assertEquals(Set.of("A1", "A2"), answers(2, "second"));
        // Discovery learns of the deregistration later, so the loop polls up to 100 times, 100 ms
        // apart, about ten seconds, until four requests meet only one instance.
        naming.deregisterInstance("second", "127.0.0.1", port("A2"));
        for (int i = 0; i < 100 && answers(4, "second").size() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(Set.of("A1"), answers(4, "second"));
    }

    @Test
    void regionChangeClearsThatServicesBalancerCache() throws Exception {
        get(DWDefaultHttpLoadbalanceRoute.class, "http://demo/api/x");
        DWLoadBalancerClientFactory factory = context.getBean(DWLoadBalancerClientFactory.class);
        Map<?, ?> cache = (Map<?, ?>) ReflectionTestUtils.getField(factory.getInstance("demo", DWClientTenantRoundLoadBalancer.class), "servicePathCacheMap");
        assertFalse(cache.isEmpty());
        // The test holds the map it read before, so this passes only if onChange clears that same
        // map rather than replacing the field.
        factory.getInstance("demo", DefaultRegionSwitch.class).onChange(null);
        assertTrue(cache.isEmpty());
    }

    static Map<String, String> selfMetadata(String service) throws Exception {
        // false asks Nacos for the instances without subscribing to them.
        return naming.getAllInstances(service, false).get(0).getMetadata();
    }

    static long apiKeys(String service) throws Exception {
        return naming.getAllInstances(service, false).stream().flatMap(instance -> instance.getMetadata().keySet().stream())
                .filter(key -> key.startsWith("dwapi.")).count();
    }

    @Test
    void instanceMetadataIsPublishedOnceAndRoutedTo() throws Exception {
        IUpdateMetadataService metadataService = context.getBean(IUpdateMetadataService.class);
        // Other tests may have published earlier, so counts are taken relative to this baseline.
        long published = apiKeys("self-app");
        metadataService.updateInstanceMetadata(Map.of("/api/users", new int[] {16}));
        // The same map published twice adds one dwapi key, not two.
        metadataService.updateInstanceMetadata(Map.of("/api/users", new int[] {16}));
        assertEquals(published + 1, apiKeys("self-app"));
        assertTrue(selfMetadata("self-app").containsValue("/api/users|16"));
        metadataService.updateInstanceMetadata(Map.of("/api/orders", new int[] {16}));
        assertEquals(published + 2, apiKeys("self-app"));
        // Polls up to 50 times, 100 ms apart, until routing to self-app reaches the self server.
        for (int i = 0; i < 50 && !answersFromSelf(); i++) {
            Thread.sleep(100);
        }
        assertEquals("self", get(DWDefaultHttpLoadbalanceRoute.class, "http://self-app/api/users"));
    }

    /** Discovery sees a registration on its next poll of the stand-in. */
    static boolean answersFromSelf() {
        // Any failure, such as no instance known yet, counts as not yet.
        try {
            return "self".equals(get(DWDefaultHttpLoadbalanceRoute.class, "http://self-app/api/users"));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void eaiApiIdsReachTheServiceMetadataOnce() throws Exception {
        IUpdateMetadataService metadataService = context.getBean(IUpdateMetadataService.class);
        // The second update finds nothing new, so updateService is called once; the count covers
        // every call the spy got since the context started.
        metadataService.updateInstanceMetadata(Map.of("eai.sync", new int[] {4}));
        metadataService.updateServiceMetadataIfNeed();
        metadataService.updateServiceMetadataIfNeed();
        DWNamingClientProxy proxy = context.getBean(DWNamingClientProxy.class);
        assertTrue(proxy.queryService("self-app", "DEFAULT_GROUP").getMetadata().containsKey("eai.sync"));
        verify(proxy, times(1)).updateService(any(), any());
    }

    static MultipleUpdateMetadataService multipleApp() {
        // Started on first use and shared by both multi-app tests, on the same naming server with
        // the same self-app settings.
        if (multipleAppContext == null) {
            multipleAppContext = start(true);
        }
        return multipleAppContext.getBean(MultipleUpdateMetadataService.class);
    }

    /** Last, since the dwapi.N numbering is shared by the whole process. */
    @Test
    @Order(Integer.MAX_VALUE)
    void multipleAppPublishesUnderTheAppsService() throws Exception {
        MultipleUpdateMetadataService metadataService = multipleApp();
        // In multi-app mode the API is published under the app's own service, app1.
        metadataService.updateInstanceMetadata("app1", Map.of("/api/app1", new int[] {16}));
        assertTrue(selfMetadata("app1").containsValue("/api/app1|16"));
        assertEquals("can't find app:ghost", assertThrows(RuntimeException.class,
                () -> metadataService.updateInstanceMetadata("ghost", Map.of())).getMessage());
        // Without an appId argument the app comes from this thread's current app, so both calls
        // expect it unset here.
        assertEquals("can't deduce appId", assertThrows(RuntimeException.class,
                () -> metadataService.updateInstanceMetadata(Map.of())).getMessage());
        assertEquals("can't deduce appId", assertThrows(RuntimeException.class, metadataService::updateServiceMetadataIfNeed).getMessage());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void multipleAppRoutesThroughTheCurrentAppsContext() throws Exception {
        multipleApp();
        DWLoadBalancerClientFactory factory = multipleAppContext.getBean(DWLoadBalancerClientFactory.class);
        // The current app picks the child context; routing as app2 creates it in the factory, as
        // getContextNames then shows.
        MutipleAppUtil.setCurrentNameSpaceApp("app2");
        assertTrue(Set.of("A1", "A2").contains(send(HttpClientBuilder.create(), multipleAppContext.getBean(DWDefaultHttpLoadbalanceRoute.class),
                new HttpGet("http://demo/api/x"), "routeKey", "t1")));
        assertTrue(factory.getContextNames().contains("app2"));
        // The attempt planner also goes through the current app's context, here app3.
        MutipleAppUtil.setCurrentNameSpaceApp("app3");
        assertTrue(Set.of("A1", "A2").contains(send(HttpClientBuilder.create(), multipleAppContext.getBean(DWAttemptHttpLoadbalanceRoute.class),
                new HttpGet("http://demo/api/x"), "routeKey", "t1")));
        assertTrue(factory.getContextNames().contains("app3"));
    }
}
