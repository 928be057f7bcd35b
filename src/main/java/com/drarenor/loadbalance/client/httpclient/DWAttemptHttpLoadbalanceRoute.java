/*
 * A route planner that resolves an instance for the target host through discovery and load
 * balancing, falling back to the original host when that fails. It skips balancing entirely if the
 * load-balance flag is false. The request and tenant id are recorded for the chooser before it
 * runs. The timeout config prepared in beforeRoute is installed in beforeLoadbalance.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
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
 * 尝试式的路由方式
 * 服务找不到时 直接走原 host
 *
 */
@SuppressWarnings("deprecation")
public class DWAttemptHttpLoadbalanceRoute extends BaseHttpRoutePlanner{

	private static Log log = LogFactory.getLog(DWAttemptHttpLoadbalanceRoute.class);
	
	public DWAttemptHttpLoadbalanceRoute(
			AuthenProperties authenProperties,
			DWLoadBalancerClientFactory loadBalancerClientFactory,
			TenantIdService tenantIdService, DiscoveryClient discoveryClient,
			MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
		super(authenProperties, loadBalancerClientFactory, tenantIdService, discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}
	
	@Override
	public HttpRoute determineRoute(HttpHost httpHost, HttpRequest request,
			HttpContext context) throws HttpException {
		log.debug("httpHost:"+httpHost);
		// An explicit false flag routes straight to the given host and marks the context as not
		// decentralized. A null flag counts as enabled, and the flag is reset on both paths.
		if(Objects.nonNull(DWLoadBalanceUtils.getLoadBalanceFlag()) && DWLoadBalanceUtils.getLoadBalanceFlag() ==false){
			log.debug("DWAttemptHttpLoadbalanceRoute LoadBalanceFlag false");
			DWLoadBalanceUtils.resetFlag();
			DWLoadBalanceUtils.setDecentralized(context,false);
			return new HttpRoute(httpHost);
		}
		DWLoadBalanceUtils.resetFlag();
		DWLoadBalanceUtils.setDecentralized(context,true);

		HttpHost processedHost=beforeRoute(httpHost, request, context);
		// This records the service name the route is for. Both fallbacks overwrite it with the
		// original host name, so it names the host actually used.
		context.setAttribute("dwloadbalance.service.name", processedHost.getHostName());
		// With no instances registered under the processed name, the request goes to the original
		// host instead of failing.
		if(CollectionUtils.isEmpty(
				getDiscoveryClient().getInstances(processedHost.getHostName()))) {
			log.info("no service instance named  "+processedHost.getHostName());
			context.setAttribute("dwloadbalance.service.name", httpHost.getHostName());
			return new HttpRoute(httpHost);
		}
		
		// The wrapped request and tenant id are stored before the chooser is fetched and called
		// below.
		HttpRequestWrapper wrapRequest=HttpRequestWrapper.wrap(request);
		DWLoadBalanceRequestUtils.setRequest(wrapRequest);
		String tenantId=null;
		try {
			tenantId = getTenantId(wrapRequest);
			DWLoadBalanceRequestUtils.setTenantId(tenantId);
		} catch (Exception e) {
			log.error("get TenantId fail tenantId: "+tenantId, e);
			// A tenant lookup failure is the one case here that aborts routing instead of falling
			// back.
			throw new HttpException("get TenantId fail",e);
		}
		// The chooser is obtained per service name from the factory, so each service uses its own
		// balancer.
		ServiceInstanceChooser loadBalancer =  getLoadBalancerClientFactory().getInstance(processedHost.getHostName());
		ServiceInstance server = loadBalancer.choose(processedHost.getHostName());
		// A null choice also falls back to the original host.
		if(null==server) {
			log.error("find service fail host:"+processedHost+", url:"+wrapRequest.getURI()+",tenantId:"+tenantId);
			context.setAttribute("dwloadbalance.service.name", httpHost.getHostName());
            return new HttpRoute(httpHost);
		}
		
		// Only the instance's host and port are carried over, so HttpHost uses its default scheme.
		HttpHost targetHost=new HttpHost(server.getHost(), server.getPort());
		log.info("target host:"+targetHost+" for: "+processedHost);
		return new HttpRoute(targetHost);
	}

	/**
	 * Runs the base size check first, so an oversized body throws before any timeout is installed.
	 * The stored config is copied only if the caller set no REQUEST_CONFIG.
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
