package com.drarenor.loadbalance.properties.auth;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Request headers that carry the tenant (prefix dw.loadbalance): route-key headers name it
 * directly, token headers name it through IAM. Each is a comma-separated list, first present wins.
 */
public class AuthenProperties {

    private String routeKeyNames = "routeKey";
    private String tokenNames = "token";

    public void setRouteKeyNames(String routeKeyNames) {
        this.routeKeyNames = routeKeyNames;
    }

    public void setTokenNames(String tokenNames) {
        this.tokenNames = tokenNames;
    }

    public List<String> getRouteKeyNamesList() {
        return split(routeKeyNames);
    }

    public List<String> getTokenNamesList() {
        return split(tokenNames);
    }

    private static List<String> split(String names) {
        return Arrays.stream(names.split(",")).map(String::trim).filter(name -> !name.isEmpty()).collect(Collectors.toList());
    }
}
