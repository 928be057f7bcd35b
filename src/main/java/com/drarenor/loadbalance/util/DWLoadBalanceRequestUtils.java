/*
 * Keeps a tenant id and an HTTP request per thread in static ThreadLocals, so code on one thread
 * can set them and later read them back; a thread that never set one reads null.
 */
package com.drarenor.loadbalance.util;

import org.apache.http.client.methods.HttpUriRequest;

public class DWLoadBalanceRequestUtils {

    /**
     * Held apart from requestLocal, so the tenant and the request are set and read independently.
     */
    private static ThreadLocal<String> tenantLocal = new ThreadLocal<>();

    private static ThreadLocal<HttpUriRequest> requestLocal = new ThreadLocal<>();

    public static HttpUriRequest getRequest() {
        return requestLocal.get();
    }

    public static void setRequest(HttpUriRequest request) {
        DWLoadBalanceRequestUtils.requestLocal.set(request);
    }

    public static void setTenantId(String tenantId) {
        DWLoadBalanceRequestUtils.tenantLocal.set(tenantId);
    }

    public static String getTenantId() {
        return tenantLocal.get();
    }

}
