/*
 * Decides the route for each request the HTTP client sends. It either sends the request straight
 * to the given host, or to a host rewritten by the base planner's beforeRoute and then passed to
 * beforeLoadbalance. A load-balance flag from DWLoadBalanceUtils that is explicitly false bypasses
 * balancing. On both paths the flag is reset and the context is marked decentralized or not. On
 * the balancing path the wrapped request and its tenant id are stored through
 * DWLoadBalanceRequestUtils before the instance lookup. If discovery has no instances under the
 * rewritten name, the request falls back to the original host.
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
import org.springframework.util.CollectionUtils;

/**
 * 
 * @ClassName: DWAttemptReRoutePlanner
 * @description ： This class make the routing decisions for every HTTP request
 *              executed by the HTTP client.
 * 
 */
public class DWAttemptReRoutePlanner extends BaseHttpRoutePlanner {

	private Log log = LogFactory.getLog(getClass());

	public DWAttemptReRoutePlanner(AuthenProperties authenProperties, DWLoadBalancerClientFactory loadBalancerClientFactory,
								   TenantIdService tenantIdService, DiscoveryClient discoveryClient,
								   MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig) {
		super(authenProperties, loadBalancerClientFactory, tenantIdService, discoveryClient, multipleAPPProperties, loadbalanceRequestConfig);
	}

	@Override
	public HttpRoute determineRoute(HttpHost httpHost, HttpRequest request, HttpContext context) throws HttpException {
		log.debug("httpHost:" + httpHost);
		// Only an explicit false bypasses balancing; a missing flag takes the balancing path
		// below, and on this bypass path no request or tenant id is stored.
		if (Objects.nonNull(DWLoadBalanceUtils.getLoadBalanceFlag()) && !DWLoadBalanceUtils.getLoadBalanceFlag()) {
			log.info("DWAttemptReRoutePlanner LoadBalanceFlag false");
			DWLoadBalanceUtils.resetFlag();
			DWLoadBalanceUtils.setDecentralized(context, false);
			return new HttpRoute(httpHost);
		}

		HttpHost processedHost = super.beforeRoute(httpHost, request, context);

		DWLoadBalanceUtils.resetFlag();
		DWLoadBalanceUtils.setDecentralized(context, true);
		// Recorded before the instance check so the context carries the rewritten service name;
		// the fallback below overwrites it with the original host name.
		context.setAttribute("dwloadbalance.service.name", processedHost.getHostName());

		// saas 业务，取得租戶
		HttpRequestWrapper wrapRequest = HttpRequestWrapper.wrap(request);
		DWLoadBalanceRequestUtils.setRequest(wrapRequest);
		String tenantId = null;
		try {
			tenantId = getTenantId(wrapRequest);
			DWLoadBalanceRequestUtils.setTenantId(tenantId);
		} catch (Exception e) {
			log.error("get TenantId fail tenantId: " + tenantId, e);
			throw new HttpException("get TenantId fail", e);
		}
		// Unlike the default planner, an empty or missing instance list for the rewritten name
		// sends the request to the original host without running beforeLoadbalance.
		if (CollectionUtils.isEmpty(getDiscoveryClient().getInstances(processedHost.getHostName()))) {
			log.info("no service instance named  " + processedHost.getHostName());
			// fall back to the original host when the processed one has no instances
			context.setAttribute("dwloadbalance.service.name", httpHost.getHostName());
			return new HttpRoute(httpHost);
		}
		beforeLoadbalance(processedHost, request, context);
		return new HttpRoute(processedHost);
	}

	@Override
	public void beforeLoadbalance(HttpHost httpHost, HttpRequest request, HttpContext context) {
		// 选择处理Web请求的实例
		super.beforeLoadbalance(httpHost, request, context);
	}

}
