/*
 * Fallback route process that returns the given host unchanged, so routing proceeds as if no
 * extension existed.
 */
package com.drarenor.loadbalance.extend.spi;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

public class DummyRouteProcess implements DWRouteProcess {

	@Override
	public HttpHost beforeRoute(HttpHost httpHost, HttpRequest request) {
		return httpHost;
	}

}
