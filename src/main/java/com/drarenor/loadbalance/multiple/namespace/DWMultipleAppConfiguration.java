/*
 * Builds, inside one app's context in multi-app mode, the Nacos registration and service registry,
 * plus a DefaultUpdateMetadataService with its own DWDiscoveryProperties. The app id and its
 * GroupedMetadata are read from this context's environment under names defined by
 * DWMultipleLoadBalancerClientFactory, so those properties must be present before the context is
 * refreshed. The registration, the registry and the publisher all depend on the discovery
 * properties bean, which therefore runs first and puts the app's service name into the
 * environment.
 */
package com.drarenor.loadbalance.multiple.namespace;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.service.DefaultUpdateMetadataService;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import java.util.Collections;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Default configuration of an app's child context: the app's Nacos discovery settings, whose
 * service is the group of the GroupedMetadata added for the app, and its metadata publisher.
 */
@Configuration(proxyBeanMethods = false)
public class DWMultipleAppConfiguration {

    @Bean
    public NacosDiscoveryProperties nacosDiscoveryProperties(ConfigurableEnvironment environment) {
        // If the app id property is missing, the lookup key ends in "null". If no GroupedMetadata
        // is found, getProperty returns null, and the getGroup call below throws
        // NullPointerException.
        String appId = environment.getProperty(DWMultipleLoadBalancerClientFactory.PROPERTY_NAME);
        GroupedMetadata groupedMetadata = environment.getProperty(
                DWMultipleLoadBalancerClientFactory.GROUPED_METADATA_PROPERTY_PREFIX + appId, GroupedMetadata.class);
        // The app's service name goes into this context's environment, so any later binding of the
        // discovery properties keeps it.
        environment.getPropertySources().addFirst(new MapPropertySource("multiple.app.discovery." + appId,
                Collections.singletonMap("spring.cloud.nacos.discovery.service", groupedMetadata.getGroup())));
        // Attaching the environment ensures that the Binder reads the property sources through the
        // configuration-property adapter, which includes the source just added.
        ConfigurationPropertySources.attach(environment);
        // bindOrCreate always returns an instance. The service name comes from the added source,
        // and the other discovery settings come from the rest of this context's environment.
        return Binder.get(environment).bindOrCreate("spring.cloud.nacos.discovery", NacosDiscoveryProperties.class);
    }

    @Bean
    public NacosRegistration nacosRegistration(NacosDiscoveryProperties nacosDiscoveryProperties, ApplicationContext applicationContext) {
        return new NacosRegistration(Collections.emptyList(), nacosDiscoveryProperties, applicationContext);
    }

    @Bean
    public NacosServiceRegistry nacosServiceRegistry(NacosDiscoveryProperties nacosDiscoveryProperties) {
        return new NacosServiceRegistry(nacosDiscoveryProperties);
    }

    @Bean
    public DWDiscoveryProperties dwDiscoveryProperties() {
        return new DWDiscoveryProperties();
    }

    @Bean
    public DefaultUpdateMetadataService updateMetadataService(NacosRegistration nacosRegistration,
            NacosServiceRegistry nacosServiceRegistry, NacosDiscoveryProperties nacosDiscoveryProperties,
            DWDiscoveryProperties dwDiscoveryProperties, DWNamingClientProxy dwNamingClientProxy) {
        // Unlike the single-app bean, the naming proxy is a required dependency here, so this
        // context fails to start without one.
        return new DefaultUpdateMetadataService(nacosRegistration, nacosServiceRegistry, nacosDiscoveryProperties,
                dwDiscoveryProperties, dwNamingClientProxy);
    }
}
