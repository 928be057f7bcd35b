package com.drarenor.loadbalance.multiple.util;

/**
 * The app that the current thread works for in multi-app mode, set by the host.
 */
public class MutipleAppUtil {

    private static final ThreadLocal<String> currentNameSpaceApp = new ThreadLocal<>();

    public static String getCurrentNameSpaceApp() {
        return currentNameSpaceApp.get();
    }

    public static void setCurrentNameSpaceApp(String appId) {
        currentNameSpaceApp.set(appId);
    }
}
