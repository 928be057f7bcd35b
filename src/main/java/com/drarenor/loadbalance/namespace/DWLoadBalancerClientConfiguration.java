/*
 * Declares the beans of each service's child context made by DWLoadBalancerClientFactory: a
 * tenant-version config and a region switch, both keyed by the context's name, and a
 * DWClientTenantRoundLoadBalancer built from them. The balancer also takes DiscoveryClient,
 * NacosServerListWatcher and the matcher delegates, which are not declared here and must come from
 * the context's parents. With proxyBeanMethods off, the beans reach each other only as method
 * parameters.
 */
package com.drarenor.loadbalance.namespace;

import com.alibaba.nacos.api.exception.NacosException;
import com.drarenor.loadbalance.client.config.DWDefaultTenantServiceConfig;
import com.drarenor.loadbalance.loadbalancer.DWClientTenantRoundLoadBalancer;
import com.drarenor.loadbalance.matcher.delegate.DWMatcherDelegate;
import com.drarenor.loadbalance.region.DefaultRegionSwitch;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;

import java.util.List;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Default configuration of a service's child context: its tenant versions, its region switch and
 * its balancer, with the matcher delegates in their order.
 */
@Configuration(proxyBeanMethods = false)
public class DWLoadBalancerClientConfiguration {

    @Bean
    public DWDefaultTenantServiceConfig tenantServiceConfig(Environment environment) {
        // NamedContextFactory puts the child context's name, here the service name, under
        // PROPERTY_NAME, so each service reads only its own settings.
        return new DWDefaultTenantServiceConfig(environment.getProperty(DWLoadBalancerClientFactory.PROPERTY_NAME));
    }

    @Bean
    public DefaultRegionSwitch regionSwitch(Environment environment, ApplicationContext applicationContext) {
        return new DefaultRegionSwitch(environment.getProperty(DWLoadBalancerClientFactory.PROPERTY_NAME), applicationContext);
    }

    @Bean
    public DWClientTenantRoundLoadBalancer loadBalancer(Environment environment, DiscoveryClient discoveryClient,
            DWDefaultTenantServiceConfig tenantServiceConfig, NacosServerListWatcher nacosServerListWatcher,
            DefaultRegionSwitch regionSwitch, List<DWMatcherDelegate> matcherDelegates) throws NacosException {
        // A NacosException thrown here fails the creation of this service's child context.
        return new DWClientTenantRoundLoadBalancer(discoveryClient, tenantServiceConfig,
                environment.getProperty(DWLoadBalancerClientFactory.PROPERTY_NAME), nacosServerListWatcher, regionSwitch, matcherDelegates);
    }
}
