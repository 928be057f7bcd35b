package com.drarenor.loadbalance.namespace;

import org.springframework.cloud.context.named.NamedContextFactory;

/**
 * Extra configuration classes for the child context of one name, or of every name when the name
 * starts with "default.".
 */
public class LoadBalancerClientSpecification implements NamedContextFactory.Specification {

    private final String name;
    private final Class<?>[] configuration;

    public LoadBalancerClientSpecification(String name, Class<?>[] configuration) {
        this.name = name;
        this.configuration = configuration;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?>[] getConfiguration() {
        return configuration;
    }
}
