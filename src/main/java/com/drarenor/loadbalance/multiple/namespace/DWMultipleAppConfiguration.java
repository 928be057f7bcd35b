package com.drarenor.loadbalance.multiple.namespace;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.service.DefaultUpdateMetadataService;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;

import java.util.Collections;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Default configuration of an app's child context: the app's Nacos discovery settings, whose
 * service is the group of the GroupedMetadata added for the app, and its metadata publisher.
 */
@Configuration(proxyBeanMethods = false)
public class DWMultipleAppConfiguration {

    @Bean
    public NacosDiscoveryProperties nacosDiscoveryProperties(Environment environment) {
        String appId = environment.getProperty(DWMultipleLoadBalancerClientFactory.PROPERTY_NAME);
        GroupedMetadata groupedMetadata = environment.getProperty(
                DWMultipleLoadBalancerClientFactory.GROUPED_METADATA_PROPERTY_PREFIX + appId, GroupedMetadata.class);
        NacosDiscoveryProperties properties = Binder.get(environment)
                .bind("spring.cloud.nacos.discovery", Bindable.of(NacosDiscoveryProperties.class))
                .orElseGet(NacosDiscoveryProperties::new);
        properties.setService(groupedMetadata.getGroup());
        return properties;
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
        return new DefaultUpdateMetadataService(nacosRegistration, nacosServiceRegistry, nacosDiscoveryProperties,
                dwDiscoveryProperties, dwNamingClientProxy);
    }
}
