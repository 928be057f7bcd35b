package com.drarenor.loadbalance.namespace;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.cloud.context.named.NamedContextFactory;

/**
 * One child context per service name, holding that service's balancer and its tenant-version and
 * region settings.
 */
public class DWLoadBalancerClientFactory extends NamedContextFactory<LoadBalancerClientSpecification> {

    public static final String PROPERTY_NAME = "dw.loadbalancer.client.name";

    public DWLoadBalancerClientFactory() {
        super(DWLoadBalancerClientConfiguration.class, "dwloadbalancer", PROPERTY_NAME);
    }

    public ServiceInstanceChooser getInstance(String serviceId) {
        return getInstance(serviceId, ServiceInstanceChooser.class);
    }
}
