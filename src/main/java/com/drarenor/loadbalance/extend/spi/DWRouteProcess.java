/*
 * Extension point that can swap a request's target host before routing, ranked by getOrder.
 */
package com.drarenor.loadbalance.extend.spi;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

public interface DWRouteProcess extends Ordered{

	public HttpHost beforeRoute(HttpHost httpHost, HttpRequest request);

}
