package com.drarenor.http.context;

import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for the hosting platform's load-balance switch: a per-thread flag that a caller sets
 * to FALSE to send its next request to the original host, and the planners' choice stored on the
 * request's HttpContext.
 */
public class DWLoadBalanceUtils {

    private static final String DECENTRALIZED_KEY = "dwloadbalance.decentralized";

    private static final ThreadLocal<Boolean> loadBalanceFlag = new ThreadLocal<>();

    public static Boolean getLoadBalanceFlag() {
        return loadBalanceFlag.get();
    }

    public static void setLoadBalanceFlag(Boolean flag) {
        loadBalanceFlag.set(flag);
    }

    public static void resetFlag() {
        loadBalanceFlag.remove();
    }

    public static void setDecentralized(HttpContext context, boolean decentralized) {
        context.setAttribute(DECENTRALIZED_KEY, decentralized);
    }

    public static boolean isDecentralized(HttpContext context) {
        return Boolean.TRUE.equals(context.getAttribute(DECENTRALIZED_KEY));
    }
}
