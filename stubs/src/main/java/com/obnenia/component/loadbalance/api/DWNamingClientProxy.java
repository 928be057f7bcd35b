package com.obnenia.component.loadbalance.api;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.AbstractSelector;

/**
 * Implemented by the hosting platform: reads and writes a service (not an instance) in the Nacos
 * naming server.
 */
public interface DWNamingClientProxy {

    Service queryService(String serviceName, String groupName) throws NacosException;

    void updateService(Service service, AbstractSelector selector) throws NacosException;
}
