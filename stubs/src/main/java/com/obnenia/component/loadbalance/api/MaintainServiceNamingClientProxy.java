/*
 * Passes service queries and updates straight to one NamingMaintainService, built in the
 * constructor for the given server address.
 */
package com.obnenia.component.loadbalance.api;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingMaintainFactory;
import com.alibaba.nacos.api.naming.NamingMaintainService;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.AbstractSelector;

/**
 * Stand-in for the hosting platform's DWNamingClientProxy: hands each call on to nacos-client's
 * NamingMaintainService for the given server address.
 */
public class MaintainServiceNamingClientProxy implements DWNamingClientProxy {

    private final NamingMaintainService maintainService;

    public MaintainServiceNamingClientProxy(String serverAddr) throws NacosException {
        this.maintainService = NamingMaintainFactory.createMaintainService(serverAddr);
    }

    @Override
    public Service queryService(String serviceName, String groupName) throws NacosException {
        return maintainService.queryService(serviceName, groupName);
    }

    @Override
    public void updateService(Service service, AbstractSelector selector) throws NacosException {
        maintainService.updateService(service, selector);
    }
}
