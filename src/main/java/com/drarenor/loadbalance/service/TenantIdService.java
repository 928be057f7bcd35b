package com.drarenor.loadbalance.service;

/**
 * Resolves the tenant that a token was issued to.
 */
public interface TenantIdService {

    String getTenantId(String token) throws Exception;
}
