/*
 * Decorates an Apache ClientExecChain. Requests whose context DWLoadBalanceUtils does not mark as
 * decentralized pass through untouched. For the other requests, the planned route's target host
 * name is treated as a service name, and its instances are looked up through getDiscoveryClient.
 * When instances exist, the service's balancer from the factory chooses one, and the request runs
 * on a direct route to that instance's host and port. When there are none, defaultModel decides
 * whether to throw or to run the planned route.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.exception.DWInstanceServiceNotFoundException;
import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.util.HttpRouteUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.execchain.ClientExecChain;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.util.CollectionUtils;

/**
 * Wraps the main exec so that a request the re-route planners sent to a service name runs on the
 * route of an instance that the service's balancer chooses. When the service has no instance, the
 * default model fails and the attempt model keeps the planned route.
 */
public class DWMainExecWrapper {

    private static Log log = LogFactory.getLog(DWMainExecWrapper.class);

    private final DiscoveryClient discoveryClient;
    private final DWLoadBalancerClientFactory loadBalancerClientFactory;
    /**
     * When true, a service with no instance fails with DWInstanceServiceNotFoundException; when
     * false, the request goes to the planned route unchanged.
     */
    private final boolean defaultModel;
    private final MultipleAPPProperties multipleAPPProperties;

    public DWMainExecWrapper(DiscoveryClient discoveryClient, DWLoadBalancerClientFactory loadBalancerClientFactory,
                             boolean defaultModel, MultipleAPPProperties multipleAPPProperties) {
        this.discoveryClient = discoveryClient;
        this.loadBalancerClientFactory = loadBalancerClientFactory;
        this.defaultModel = defaultModel;
        this.multipleAPPProperties = multipleAPPProperties;
    }

    public ClientExecChain wrapperProtocolExec(ClientExecChain mainExec) {
        return (route, request, context, execAware) -> {
            if (!DWLoadBalanceUtils.isDecentralized(context)) {
                return mainExec.execute(route, request, context, execAware);
            }
            String serviceName = route.getTargetHost().getHostName();
            // CollectionUtils.isEmpty treats both a null list and an empty list as having no
            // instance.
            if (CollectionUtils.isEmpty(getDiscoveryClient().getInstances(serviceName))) {
                if (defaultModel) {
                    throw new DWInstanceServiceNotFoundException(HttpRouteUtils.INSTANCE_NOT_FOUND_ERROR_MESSAGE + serviceName);
                }
                return mainExec.execute(route, request, context, execAware);
            }
            ServiceInstance server = loadBalancerClientFactory.getInstance(serviceName).choose(serviceName);
            // The new route keeps only the chosen host and port; HttpHost built without a scheme
            // uses http, and no proxy from the planned route is carried over.
            HttpRoute targetRoute = new HttpRoute(new HttpHost(server.getHost(), server.getPort()));
            log.info("target route:" + targetRoute + " for: " + serviceName);
            return mainExec.execute(targetRoute, request, context, execAware);
        };
    }

    /**
     * In multi-app mode, the DiscoveryClient comes from the balancer factory for the current
     * namespace app; otherwise the injected client is used.
     */
    private DiscoveryClient getDiscoveryClient() {
        return multipleAPPProperties.isMultipleApp() ? loadBalancerClientFactory
                .getInstance(MutipleAppUtil.getCurrentNameSpaceApp(), DiscoveryClient.class) : discoveryClient;
    }
}
