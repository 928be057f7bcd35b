package com.drarenor.loadbalance.client.config;

/**
 * The service version that a tenant is served by.
 */
public interface TenantServiceConfig {

    String getServiceVersion(String tenantId);
}
