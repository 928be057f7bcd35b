/*
 * Every bean is built with a plain constructor, and Spring resolves its arguments by type from the
 * context. proxyBeanMethods is false, so no method here calls another to share an instance. The
 * ordering after the three Nacos auto-configurations ensures that NacosServiceManager,
 * NacosDiscoveryProperties, NacosRegistration and NacosServiceRegistry already exist for the
 * watcher and the single-app publisher. The dw.loadbalance.multiple-app property chooses the
 * publishing path: the single-app DefaultUpdateMetadataService, or the multi-app client factory
 * together with its MultipleUpdateMetadataService.
 */
package com.drarenor.loadbalance.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceAutoConfiguration;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.discovery.NacosDiscoveryAutoConfiguration;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistryAutoConfiguration;
import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultMainExecWrapperFactory;
import com.drarenor.loadbalance.client.httpclient.reroute.DWAttemptReRoutePlanner;
import com.drarenor.loadbalance.client.httpclient.reroute.DWDefaultReRoutePlanner;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.matcher.EAICallBackMatcher;
import com.drarenor.loadbalance.matcher.EAIMatcher;
import com.drarenor.loadbalance.matcher.UrlPathMatcher;
import com.drarenor.loadbalance.matcher.delegate.EAICallBackMatcherDelegate;
import com.drarenor.loadbalance.matcher.delegate.EAIMatcherDelegate;
import com.drarenor.loadbalance.matcher.delegate.UrlPathMatcherDelegate;
import com.drarenor.loadbalance.matcher.v2.EAICallBackMatcherV2;
import com.drarenor.loadbalance.matcher.v2.EAIMatcherV2;
import com.drarenor.loadbalance.matcher.v2.UrlPathMatcherV2;
import com.drarenor.loadbalance.multiple.module.service.MultipleUpdateMetadataService;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.DefaultTenantIdService;
import com.drarenor.loadbalance.service.DefaultUpdateMetadataService;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the library's parts and joins them: settings, per-service balancers, matchers, tenant
 * resolution, the four route planners, the main exec wrappers and the metadata publisher. The
 * hosting application supplies SpringContextUtils, the "dwUserTokenService" UserTokenService, the
 * platform providers and the DWNamingClientProxy.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties
@AutoConfigureAfter({NacosDiscoveryAutoConfiguration.class, NacosServiceRegistryAutoConfiguration.class, NacosServiceAutoConfiguration.class})
public class DWLoadBalanceAutoConfiguration {

    // This prefix is shared by the three settings beans and by the multiple-app conditions. With
    // relaxed binding, dw.loadbalance.socket-timeout=3000 sets socketTimeout on
    // LoadbalanceRequestConfig.
    public static final String PREFIX = "dw.loadbalance";

    // All three settings beans bind to the same prefix, and each takes only the keys that match
    // its own setters.
    @Bean
    @ConfigurationProperties(PREFIX)
    public AuthenProperties authenProperties() {
        return new AuthenProperties();
    }

    @Bean
    @ConfigurationProperties(PREFIX)
    public MultipleAPPProperties multipleAPPProperties() {
        return new MultipleAPPProperties();
    }

    @Bean
    @ConfigurationProperties(PREFIX)
    public LoadbalanceRequestConfig loadbalanceRequestConfig() {
        return new LoadbalanceRequestConfig();
    }

    // Injected by type into the four route planners and the main exec wrapper factory.
    @Bean
    public DWLoadBalancerClientFactory dwLoadBalancerClientFactory() {
        return new DWLoadBalancerClientFactory();
    }

    // The three V1 matchers compare one metadata value against a request header or path.
    @Bean
    public UrlPathMatcher urlPathMatcher() {
        return new UrlPathMatcher();
    }

    @Bean
    public EAIMatcher eaiMatcher() {
        return new EAIMatcher();
    }

    @Bean
    public EAICallBackMatcher eaiCallBackMatcher() {
        return new EAICallBackMatcher();
    }

    // The three V2 matchers read the "dwapi.N" metadata entries and their tag bits.
    @Bean
    public UrlPathMatcherV2 urlPathMatcherV2() {
        return new UrlPathMatcherV2();
    }

    @Bean
    public EAIMatcherV2 eaiMatcherV2() {
        return new EAIMatcherV2();
    }

    @Bean
    public EAICallBackMatcherV2 eaiCallBackMatcherV2() {
        return new EAICallBackMatcherV2();
    }

    // Unlike the two EAI delegates, this one is built with no matcher arguments.
    @Bean
    public UrlPathMatcherDelegate urlPathMatcherDelegate() {
        return new UrlPathMatcherDelegate();
    }

    @Bean
    public EAIMatcherDelegate eaiMatcherDelegate(EAIMatcher eaiMatcher, EAIMatcherV2 eaiMatcherV2) {
        // The V1 EAI matcher is passed first and the V2 matcher second, following the
        // constructor's order.
        return new EAIMatcherDelegate(eaiMatcher, eaiMatcherV2);
    }

    @Bean
    public EAICallBackMatcherDelegate eaiCallBackMatcherDelegate(EAICallBackMatcherV2 eaiCallBackMatcherV2,
            EAIMatcher eaiMatcher, EAICallBackMatcher eaiCallBackMatcher) {
        // The arguments are the V2 callback matcher, then the V1 EAI matcher, then the V1 callback
        // matcher; swapping the two V1 matchers would still compile, because they are different
        // types, but the order must follow the constructor.
        return new EAICallBackMatcherDelegate(eaiCallBackMatcherV2, eaiMatcher, eaiCallBackMatcher);
    }

    @Bean
    public NacosServerListWatcher nacosServerListWatcher(NacosServiceManager nacosServiceManager,
            NacosDiscoveryProperties nacosDiscoveryProperties) {
        // Both arguments come from the Nacos auto-configurations listed in @AutoConfigureAfter.
        return new NacosServerListWatcher(nacosServiceManager, nacosDiscoveryProperties);
    }

    @Bean
    public DefaultTenantIdService defaultTenantIdService() {
        // A single tenant resolver is shared by all four planners below.
        return new DefaultTenantIdService();
    }

    @Bean
    public DWDefaultHttpLoadbalanceRoute dwDefaultHttpLoadbalanceRoute(AuthenProperties authenProperties,
            DWLoadBalancerClientFactory loadBalancerClientFactory, DefaultTenantIdService tenantIdService,
            DiscoveryClient discoveryClient, MultipleAPPProperties multipleAPPProperties,
            LoadbalanceRequestConfig loadbalanceRequestConfig) {
        // The four planner beans take the same six dependencies and differ only in class.
        // ExampleClient uses the two route classes directly with HttpClientBuilder, and pairs the
        // two re-route planners with a main exec wrapper.
        return new DWDefaultHttpLoadbalanceRoute(authenProperties, loadBalancerClientFactory, tenantIdService,
                discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
    }

    @Bean
    public DWAttemptHttpLoadbalanceRoute dwAttemptHttpLoadbalanceRoute(AuthenProperties authenProperties,
            DWLoadBalancerClientFactory loadBalancerClientFactory, DefaultTenantIdService tenantIdService,
            DiscoveryClient discoveryClient, MultipleAPPProperties multipleAPPProperties,
            LoadbalanceRequestConfig loadbalanceRequestConfig) {
        return new DWAttemptHttpLoadbalanceRoute(authenProperties, loadBalancerClientFactory, tenantIdService,
                discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
    }

    @Bean
    public DWDefaultReRoutePlanner dwDefaultReRoutePlanner(AuthenProperties authenProperties,
            DWLoadBalancerClientFactory loadBalancerClientFactory, DefaultTenantIdService tenantIdService,
            DiscoveryClient discoveryClient, MultipleAPPProperties multipleAPPProperties,
            LoadbalanceRequestConfig loadbalanceRequestConfig) {
        return new DWDefaultReRoutePlanner(authenProperties, loadBalancerClientFactory, tenantIdService,
                discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
    }

    @Bean
    public DWAttemptReRoutePlanner dwAttemptReRoutePlanner(AuthenProperties authenProperties,
            DWLoadBalancerClientFactory loadBalancerClientFactory, DefaultTenantIdService tenantIdService,
            DiscoveryClient discoveryClient, MultipleAPPProperties multipleAPPProperties,
            LoadbalanceRequestConfig loadbalanceRequestConfig) {
        return new DWAttemptReRoutePlanner(authenProperties, loadBalancerClientFactory, tenantIdService,
                discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
    }

    /** Its getWrapper() fails when a service has no instance; getWrapper(false) keeps the planned route. */
    @Bean
    public DWDefaultMainExecWrapperFactory dwDefaultMainExecWrapperFactory(DiscoveryClient discoveryClient,
            DWLoadBalancerClientFactory loadBalancerClientFactory) {
        return new DWDefaultMainExecWrapperFactory(discoveryClient, loadBalancerClientFactory, true);
    }

    @Bean
    public DWDiscoveryProperties dwDiscoveryProperties() {
        // This holds the APIs published by the single-app context; each multi-app context creates
        // its own in DWMultipleAppConfiguration.
        return new DWDiscoveryProperties();
    }

    // This bean is created when multiple-app is "false" or unset, and the two beans below only
    // when it is "true". Any other value, such as "yes", creates neither publishing path.
    @Bean
    @ConditionalOnProperty(prefix = PREFIX, name = "multiple-app", havingValue = "false", matchIfMissing = true)
    public DefaultUpdateMetadataService updateMetadataService(NacosRegistration nacosRegistration,
            NacosServiceRegistry nacosServiceRegistry, NacosDiscoveryProperties nacosDiscoveryProperties,
            DWDiscoveryProperties dwDiscoveryProperties, ObjectProvider<DWNamingClientProxy> dwNamingClientProxy) {
        // getIfAvailable gives null when no DWNamingClientProxy bean exists, so the single-app
        // publisher still starts; the multi-app configuration requires the proxy.
        return new DefaultUpdateMetadataService(nacosRegistration, nacosServiceRegistry, nacosDiscoveryProperties,
                dwDiscoveryProperties, dwNamingClientProxy.getIfAvailable());
    }

    @Bean
    @ConditionalOnProperty(prefix = PREFIX, name = "multiple-app", havingValue = "true")
    public DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory() {
        return new DWMultipleLoadBalancerClientFactory();
    }

    @Bean
    @ConditionalOnProperty(prefix = PREFIX, name = "multiple-app", havingValue = "true")
    public MultipleUpdateMetadataService multipleUpdateMetadataService(
            DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory) {
        // The multi-app publisher works through the multi-app client factory defined just above.
        return new MultipleUpdateMetadataService(dwMultipleLoadBalancerClientFactory);
    }
}
