/*
 * Decides the route for each request the HTTP client sends, bypassing balancing when the
 * DWLoadBalanceUtils flag is explicitly false and otherwise rewriting the host through the base
 * planner's beforeRoute. On the balancing path it resets the flag, marks the context decentralized
 * and records the service name as a context attribute. It then stores the wrapped request and
 * tenant id through DWLoadBalanceRequestUtils, calls beforeLoadbalance and routes to the rewritten
 * host. Unlike the attempt planner it never asks discovery for instances, so the rewritten host is
 * used even when nothing is registered under it.
 */
package com.drarenor.loadbalance.client.httpclient.reroute;

import com.drarenor.http.context.DWLoadBalanceUtils;
import com.drarenor.loadbalance.client.httpclient.BaseHttpRoutePlanner;
import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.util.DWLoadBalanceRequestUtils;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.protocol.HttpContext;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * 
 * @ClassName: DWDefaultReRoutePlanner.java
 * @description ： This class make the routing decisions for every HTTP request
 *              executed by the HTTP client.
 * 
 *
 */
public class DWDefaultReRoutePlanner extends BaseHttpRoutePlanner {

	private Log log = LogFactory.getLog(getClass());

	public DWDefaultReRoutePlanner(AuthenProperties authenProperties, DWLoadBalancerClientFactory loadBalancerClientFactory,
								   TenantIdService tenantIdService, DiscoveryClient discoveryClient,
								   MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
		super(authenProperties, loadBalancerClientFactory, tenantIdService, discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}

	@Override
	public HttpRoute determineRoute(HttpHost httpHost, HttpRequest request, HttpContext context) throws HttpException {
		log.info("httpHost:" + httpHost);
		// An explicit false bypasses balancing; the flag is reset here just as on the balancing
		// path, and no tenant id is stored.
		if (Objects.nonNull(DWLoadBalanceUtils.getLoadBalanceFlag()) && !DWLoadBalanceUtils.getLoadBalanceFlag()) {
			log.info("DWDefaultReRoutePlanner LoadBalanceFlag false  ");
			DWLoadBalanceUtils.resetFlag();
			DWLoadBalanceUtils.setDecentralized(context, false);
			return new HttpRoute(httpHost);
		}

		HttpHost processedHost = super.beforeRoute(httpHost, request, context);

		DWLoadBalanceUtils.resetFlag();
		DWLoadBalanceUtils.setDecentralized(context, true);
		context.setAttribute("dwloadbalance.service.name", processedHost.getHostName());

		// saas 业务，取得租戶
		HttpRequestWrapper wrapRequest = HttpRequestWrapper.wrap(request);
		DWLoadBalanceRequestUtils.setRequest(wrapRequest);
		String tenantId = null;
		// A failing tenant lookup aborts routing with an HttpException instead of sending the
		// request on without a tenant.
		try {
			tenantId = getTenantId(wrapRequest);
			DWLoadBalanceRequestUtils.setTenantId(tenantId);
		} catch (Exception e) {
			log.error("get TenantId fail tenantId: " + tenantId, e);
			throw new HttpException("get TenantId fail", e);
		}

		// Runs after the request and tenant id are stored; the returned route is the rewritten
		// host whatever this call does.
		beforeLoadbalance(processedHost, request, context);
		return new HttpRoute(processedHost);
	}

	@Override
	public void beforeLoadbalance(HttpHost httpHost, HttpRequest request, HttpContext context) {
		// 选择处理Web请求的实例
		super.beforeLoadbalance(httpHost, request, context);
	}

}
