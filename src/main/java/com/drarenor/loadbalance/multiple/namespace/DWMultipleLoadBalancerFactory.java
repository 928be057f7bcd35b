package com.drarenor.loadbalance.multiple.namespace;

import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;

/**
 * 复合负载均衡器工厂，用于维护负载均衡器的集合。
 */
public interface DWMultipleLoadBalancerFactory {
    /**
     * 根据应用id获取对应的负载均衡实例
     *
     * @param appId 应用id
     */
    ServiceInstanceChooser getInstance(String appId);

}
