package com.drarenor.loadbalance.util;

/**
 * Names and messages shared by the route planners, the balancer and the matchers.
 */
public class HttpRouteUtils {

    /** Message prefixes; the service name follows. */
    public static final String API_INSTANCE_NOT_FOUND_ERROR_MESSAGE = "no instance serves the api of service: ";
    public static final String STATEMODE_INSTANCE_NOT_FOUND_ERROR_MESSAGE = "no instance in the region of service: ";
    public static final String INSTANCE_NOT_FOUND_ERROR_MESSAGE = "no instance of service: ";

    /** HttpContext attribute names. */
    public static final String LOADBALANCE_REQUEST_CONFIG = "dwloadbalance.request.config";
    public static final String REQUEST_SIZE_CHECK_KEY = "dwloadbalance.request.size.checked";

    /** Request headers that name the API id of an EAI call and of an EAI callback. */
    public static final String EAI_API_HEADER = "X-EAI-API";
    public static final String EAI_CALLBACK_API_HEADER = "X-EAI-CALLBACK-API";
}
