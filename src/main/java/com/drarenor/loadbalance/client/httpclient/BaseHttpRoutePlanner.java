/*
 * Base HttpClient route planner that the load-balancing routes extend. Its constructor loads the
 * route-process extensions once for all planners, through a static flag. During routing,
 * beforeRoute stores a timeout config and lets the priority extension rewrite the target host.
 * getTenantId then resolves the tenant from request headers, and getDiscoveryClient picks the
 * discovery client for the current app. beforeLoadbalance enforces the request body size limit.
 */
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.extend.spi.DWRouteProcess;
import com.drarenor.loadbalance.extend.spi.DWRouteProcessServiceLocated;
import com.drarenor.loadbalance.multiple.util.MutipleAppUtil;
import com.drarenor.loadbalance.namespace.DWLoadBalancerClientFactory;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;
import com.drarenor.loadbalance.service.TenantIdService;
import com.drarenor.loadbalance.util.HttpRouteUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * 自定义路由
 *
 * 可以拦截所有的http请求
 *
 */
public  abstract class BaseHttpRoutePlanner implements HttpRoutePlanner {
	
	private static Log log = LogFactory.getLog(BaseHttpRoutePlanner.class);
	
	/**
	 * Static, so it is shared by every planner instance and not reset when a new planner is built.
	 */
	public static final AtomicBoolean inited=new AtomicBoolean(false);
	
	private final LoadbalanceRequestConfig loadbalanceRequestConfig;

	final AuthenProperties authenProperties;

	private final DWLoadBalancerClientFactory loadBalancerClientFactory;

	final TenantIdService tenantIdService;
	
	DiscoveryClient discoveryClient;
	
	MultipleAPPProperties multipleAPPProperties;

	
	public  BaseHttpRoutePlanner(
			AuthenProperties authenProperties,
			DWLoadBalancerClientFactory loadBalancerClientFactory,
			TenantIdService tenantIdService, DiscoveryClient discoveryClient,
			MultipleAPPProperties multipleAPPProperties, LoadbalanceRequestConfig loadbalanceRequestConfig
	) {
		this.authenProperties = authenProperties;
		this.loadBalancerClientFactory = loadBalancerClientFactory;
		this.tenantIdService = tenantIdService;
		this.discoveryClient = discoveryClient;
		this.multipleAPPProperties = multipleAPPProperties;
		this.loadbalanceRequestConfig = loadbalanceRequestConfig;
		init();
	}
	/**
	 * Once the flag is set, later constructions skip loading. Construction is serialised on the
	 * class lock while the flag is unset.
	 */
	private void init() {
		if(!inited.get()) {
			synchronized (BaseHttpRoutePlanner.class) {
				inited.compareAndSet(false, true);
				loadExtendProcess();
			}
		}
	}
	
	private void loadExtendProcess() {
		DWRouteProcessServiceLocated.load();
	}
	
	/**
	 * Both the host and the request must be non-null. An extension returning null, or no extension
	 * at all, keeps the original host.
	 */
	public HttpHost beforeRoute(HttpHost httpHost,
			HttpRequest request,
			HttpContext context) {
		if(null==httpHost||null==request) {
			throw new IllegalArgumentException("httphost and request must not be null");
		}

		// The timeout config is parked under a separate key rather than REQUEST_CONFIG. The
		// subclasses' beforeLoadbalance copies it into REQUEST_CONFIG, but only when the caller
		// set no config of its own.
		if (loadbalanceRequestConfig.isEnableRequestTimeLimit() && context.getAttribute(HttpClientContext.REQUEST_CONFIG) == null) {
			RequestConfig requestConfig = getClientRequestConfig(loadbalanceRequestConfig);
			context.setAttribute(HttpRouteUtils.LOADBALANCE_REQUEST_CONFIG, requestConfig);
		}

		DWRouteProcess extendProcess= DWRouteProcessServiceLocated.getPriorityProcess();
		if(null==extendProcess) {
			return httpHost;
		}
		HttpHost processedHost=extendProcess.beforeRoute(httpHost, request);
		if(null==processedHost) {
			return httpHost;
		}else {
			return processedHost;
		}
	}

	public AuthenProperties getAuthenProperties() {
		return authenProperties;
	}

	public DWLoadBalancerClientFactory getLoadBalancerClientFactory() {
		return loadBalancerClientFactory;
	}

	/**
	 * Route-key headers take precedence. If none gives a non-blank value, the first token header
	 * found (possibly null) goes to tenantIdService. Only the token's presence is logged, not its
	 * value.
	 */
	public String getTenantId(HttpRequestWrapper wrapRequest) throws Exception {
		String tenantId = getRouteKey(wrapRequest);
		if(StringUtils.isNotBlank(tenantId)) {
			log.info("loadbalanceRoute routeKey:"+tenantId+",url:"+wrapRequest.getURI());
			return tenantId;
		}
		String token = getToken(wrapRequest);
		log.info("loadbalanceRoute token present:"+(token!=null)+",url:"+wrapRequest.getURI());
		tenantId = tenantIdService.getTenantId(token);
		return tenantId;
	}
	
	private String getRouteKey(HttpRequestWrapper wrapRequest) {
		return getPriorityRequestHeader(wrapRequest,getAuthenProperties().getRouteKeyNamesList());
	}

	private String getToken(HttpRequestWrapper wrapRequest) {
		return getPriorityRequestHeader(wrapRequest,getAuthenProperties().getTokenNamesList());
	}
	
	/**
	 * Names are tried in list order, and the first header present wins even if its value is empty.
	 * The result is null when none is present. getTenantId treats a blank route key as missing.
	 */
	private String getPriorityRequestHeader(HttpRequestWrapper wrapRequest,List<String> names) {
		for(String name:names) {
			Header header=wrapRequest.getFirstHeader(name);
			if(null!=header) {
				return header.getValue();
			}
		}
		return null;
	}

	/**
	 * In multiple-app mode, the factory supplies a per-app client keyed by the current namespace
	 * app. Otherwise the injected client is used.
	 */
	public DiscoveryClient getDiscoveryClient() {
		return multipleAPPProperties.isMultipleApp() ? loadBalancerClientFactory
				.getInstance(MutipleAppUtil.getCurrentNameSpaceApp(),DiscoveryClient.class) : discoveryClient;
	}

	public LoadbalanceRequestConfig getLoadbalanceRequestConfig() {
		return loadbalanceRequestConfig;
	}

	/**
	 * The connect timeout is given the socket timeout value as well.
	 */
	protected RequestConfig getClientRequestConfig(LoadbalanceRequestConfig loadbalanceRequestConfig) {
		return RequestConfig.custom().setConnectionRequestTimeout(loadbalanceRequestConfig.getConnectionRequestTimeout())
				.setSocketTimeout(loadbalanceRequestConfig.getSocketTimeout())
				.setConnectTimeout(loadbalanceRequestConfig.getSocketTimeout()).build();
	}

	/**
	 * The size check runs at most once per context, because the flag is set afterwards. A maximum
	 * of zero or less disables it. A request without an entity, or with an entity whose length is
	 * unknown (a negative length), never exceeds the limit.
	 */
	public void beforeLoadbalance(HttpHost httpHost,
								  HttpRequest request,
								  HttpContext context) {
		// Example: with a maximum of 1000, a 1500-byte entity throws, while a 900-byte one or a
		// length of -1 passes.
		if (loadbalanceRequestConfig.isEnableRequestSizeLimit()
				&& request instanceof HttpEntityEnclosingRequest && !Boolean.TRUE.equals(context.getAttribute(HttpRouteUtils.REQUEST_SIZE_CHECK_KEY))
				&& ((HttpEntityEnclosingRequest) request).getEntity() != null
				&& ((HttpEntityEnclosingRequest) request).getEntity().getContentLength() > loadbalanceRequestConfig.getMaxRequestSize()
				&& loadbalanceRequestConfig.getMaxRequestSize() > 0) {
			throw new RuntimeException("request body too large");
		}
		// The flag is set even when the check was disabled or not applicable. A throw above leaves
		// it unset.
		context.setAttribute(HttpRouteUtils.REQUEST_SIZE_CHECK_KEY, true);
	}

}
