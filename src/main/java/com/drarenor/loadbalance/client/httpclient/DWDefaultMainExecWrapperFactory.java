/*
 * Builds a new DWMainExecWrapper on each call, from the discovery client, the load balancer
 * factory, a mode flag and the multiple-app properties.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.DiscoveryClient;

public class DWDefaultMainExecWrapperFactory implements DWMainExecWrapperFactory{

    private final DWLoadBalancerClientFactory loadBalancerClientFactory;
    private boolean defaultModel;
    private final DiscoveryClient discoveryClient;

    /**
     * Field injection happens after construction, so a wrapper made before injection receives null
     * here.
     */
    @Autowired
    MultipleAPPProperties multipleAPPProperties;

    public DWDefaultMainExecWrapperFactory(DiscoveryClient discoveryClient, DWLoadBalancerClientFactory loadBalancerClientFactory,boolean defaultModel) {
        this.discoveryClient = discoveryClient;
        this.loadBalancerClientFactory = loadBalancerClientFactory;
        this.defaultModel = defaultModel;
    }

    @Override
    public DWMainExecWrapper getWrapper(){
        return new DWMainExecWrapper(discoveryClient, loadBalancerClientFactory, defaultModel, multipleAPPProperties);
    }

    @Override
    public DWMainExecWrapper getWrapper(boolean defaultModel){
        return new DWMainExecWrapper(discoveryClient, loadBalancerClientFactory, defaultModel, multipleAPPProperties);
    }
}
