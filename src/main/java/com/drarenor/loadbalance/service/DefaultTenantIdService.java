/*
 * Resolves a tenant id from a user token by having the IAM token service verify it, and caches
 * each token's tenant id so that repeated lookups skip the remote call.
 */
package com.drarenor.loadbalance.service;

import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.UserTokenService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * @ClassName DefaultTenantIdService
 */
public class DefaultTenantIdService implements TenantIdService {
    private static  Log log = LogFactory.getLog(DefaultTenantIdService.class);

    @Autowired
    @Qualifier("dwUserTokenService")
    UserTokenService userTokenService;
    /**
     * Holds up to 15000 token-to-tenant entries; an entry is dropped after 15 minutes without
     * being read, so a token in steady use stays cached.
     */
    Cache<String,String> tokenCache=CacheBuilder.newBuilder().initialCapacity(3000).maximumSize(15000L).expireAfterAccess(15L, TimeUnit.MINUTES).build();
    @Override
    public String getTenantId(String token) throws Exception {
        log.info("DefaultTenantIdService verifyToken");
        // Null, empty or whitespace-only tokens yield null without touching the cache.
        if(!StringUtils.hasText(token)) return null;
        // Guava runs the loader only on a miss; if the loader throws, nothing is cached and the
        // caller receives an ExecutionException wrapping the error.
        return tokenCache.get(token, () -> {
            HttpResponseModel iamResult = userTokenService.verifyToken(token);
            if (iamResult != null && iamResult.getHttpStatusCode() == 200) {
                String responseBody = iamResult.getResponseBody();
                JSONObject responseJson = new JSONObject(responseBody);
                if (responseJson.has("tenantId")) {
                    return responseJson.getString("tenantId");
                }
            }
            // Reached for a null result, a non-200 status, or a response body without tenantId.
            throw new Exception("iam verifyToken fail iamResult:"+iamResult);
        });
    }


}
