/*
 * A route planner that resolves an instance for the target host through discovery and load
 * balancing, failing the request when no instance is registered or none is chosen. A false
 * load-balance flag bypasses balancing and routes to the given host. The request and tenant id are
 * recorded before the chooser runs. beforeLoadbalance adds the size check and installs the
 * prepared timeout config.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.exception.DWInstanceServiceNotFoundException;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.util.DWLoadBalanceRequestUtils;
import com.drarenor.loadbalance.util.HttpRouteUtils;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.protocol.HttpContext;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.util.CollectionUtils;

/**
 * 默认的路由方式
 * 服务找不到或者异常 抛异常处理
 *
 */
@SuppressWarnings("deprecation")
public class DWDefaultHttpLoadbalanceRoute extends BaseHttpRoutePlanner {

	private static Log log = LogFactory.getLog(DWDefaultHttpLoadbalanceRoute.class);

	public DWDefaultHttpLoadbalanceRoute(
			AuthenProperties authenProperties,
			DWLoadBalancerClientFactory loadBalancerClientFactory,
			TenantIdService tenantIdService, DiscoveryClient discoveryClient,
			MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
		super(authenProperties, loadBalancerClientFactory, tenantIdService, discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}

	public HttpRoute determineRoute(HttpHost httpHost, HttpRequest request, HttpContext context) throws HttpException {
		log.debug("httpHost:" + httpHost);
		// Only an explicit false disables balancing, and a null flag proceeds. The flag is reset
		// on both paths, and decentralized is recorded accordingly.
		if (Objects.nonNull(DWLoadBalanceUtils.getLoadBalanceFlag()) && DWLoadBalanceUtils.getLoadBalanceFlag() == false) {
			log.info("DWDefaultHttpLoadbalanceRoute LoadBalanceFlag false  ");
			DWLoadBalanceUtils.resetFlag();
			DWLoadBalanceUtils.setDecentralized(context, false);
			return new HttpRoute(httpHost);
		}
		DWLoadBalanceUtils.resetFlag();
		DWLoadBalanceUtils.setDecentralized(context, true);

		HttpHost processedHost = beforeRoute(httpHost, request, context);
		// On the failures below, this attribute still names the processed host, since nothing
		// overwrites it.
		context.setAttribute("dwloadbalance.service.name", processedHost.getHostName());
		// With no registered instances, a DWInstanceServiceNotFoundException is thrown whose
		// message is the shared prefix followed by the host name.
		if (CollectionUtils.isEmpty(
				getDiscoveryClient().getInstances(processedHost.getHostName()))) {
			log.error("no service instance named  " + processedHost.getHostName());
			throw new DWInstanceServiceNotFoundException(HttpRouteUtils.INSTANCE_NOT_FOUND_ERROR_MESSAGE + processedHost.getHostName());
		}

		HttpRequestWrapper wrapRequest = HttpRequestWrapper.wrap(request);
		// The wrapped request and tenant id are stored before the chooser is fetched and called.
		DWLoadBalanceRequestUtils.setRequest(wrapRequest);
		String tenantId = null;
		try {
			tenantId = getTenantId(wrapRequest);
			DWLoadBalanceRequestUtils.setTenantId(tenantId);
		} catch (Exception e) {
			log.error("get TenantId fail tenantId: " + tenantId, e);
			throw new HttpException("get TenantId fail", e);
		}
		// The factory returns the chooser for this service name, which picks one instance for it.
		ServiceInstanceChooser loadBalancer = getLoadBalancerClientFactory().getInstance(processedHost.getHostName());
		ServiceInstance server = loadBalancer.choose(processedHost.getHostName());
		// Unlike the attempt route, a null choice is an error rather than a fallback to the
		// original host.
		if (null == server) {
			log.error("find service fail host:" + processedHost + ", url:" + wrapRequest.getURI() + ",tenantId:" + tenantId);
			throw new HttpException("Service not found");
		}

		// The target keeps only the instance's host and port, with HttpHost's default scheme.
		HttpHost targetHost = new HttpHost(server.getHost(), server.getPort());
		log.info("target host:" + targetHost + " for: " + processedHost);
		return new HttpRoute(targetHost);
	}

	/**
	 * The size check runs first. The timeout config stored by beforeRoute then becomes
	 * REQUEST_CONFIG unless the caller already set one.
	 */
	@Override
	public void beforeLoadbalance(HttpHost httpHost, HttpRequest request, HttpContext context) {
		super.beforeLoadbalance(httpHost, request, context);
		if(getLoadbalanceRequestConfig().isEnableRequestTimeLimit()
				&&  context.getAttribute(HttpClientContext.REQUEST_CONFIG) == null){
			context.setAttribute(HttpClientContext.REQUEST_CONFIG, context.getAttribute(HttpRouteUtils.LOADBALANCE_REQUEST_CONFIG));
		}
	}
}
