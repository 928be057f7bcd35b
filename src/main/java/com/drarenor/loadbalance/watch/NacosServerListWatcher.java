/*
 * Subscribes a Nacos EventListener to one service's instance changes, using the naming service
 * that NacosServiceManager gives for the discovery properties and the configured discovery group,
 * so instances registered in another group never reach the listener.
 */
package com.drarenor.loadbalance.watch;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.EventListener;

/**
 * Subscribes to Nacos's changes of a service's instances, in the discovery group.
 */
public class NacosServerListWatcher {

    private final NacosServiceManager nacosServiceManager;
    private final NacosDiscoveryProperties nacosDiscoveryProperties;

    public NacosServerListWatcher(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties) {
        this.nacosServiceManager = nacosServiceManager;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
    }

    public void watch(String serviceId, EventListener listener) throws NacosException {
        // A failed lookup or subscription reaches the caller as NacosException.
        nacosServiceManager.getNamingService(nacosDiscoveryProperties.getNacosProperties())
                .subscribe(serviceId, nacosDiscoveryProperties.getGroup(), listener);
    }
}
