/*
 * Specializes Spring Cloud's NamedContextFactory for LoadBalancerClientSpecification, keeping a
 * separate child context per name; the constructor only hands the default configuration class and
 * property names to the superclass.
 */
package com.drarenor.loadbalance.multiple.context;

import com.drarenor.loadbalance.namespace.LoadBalancerClientSpecification;

import org.springframework.cloud.context.named.NamedContextFactory;

/**
 * @DESC: NamedContextFactory是Spring cloud中的工具，用于在同一个容器中维护各自独立的context。
 **/
public class MultipleNamedContextFactory extends NamedContextFactory<LoadBalancerClientSpecification> {

    public MultipleNamedContextFactory(Class<?> defaultConfigType, String propertySourceName, String propertyName) {
        super(defaultConfigType, propertySourceName, propertyName);
    }
}
