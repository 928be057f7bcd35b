/*
 * Maps tenant ids to a service version, read from the Apollo namespace named after the service
 * plus "_tv". Each property key is a version and its value is a comma-separated list of tenant
 * ids. The map is filled in the constructor and rebuilt whenever the namespace changes. Lookups
 * fall back to "default".
 */
package com.drarenor.loadbalance.client.config;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.core.utils.StringUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DWDefaultTenantServiceConfig implements TenantServiceConfig{
    private static final String TENANT_VERSION_SUFFIX = "tv";
    private final String serviceNameSpace;
    public Map<String, String> tenantVersionMap = new ConcurrentHashMap<>();

    public DWDefaultTenantServiceConfig(String serviceName){
        this.serviceNameSpace=serviceName + "_" + TENANT_VERSION_SUFFIX;
        Config config= ConfigService.getConfig(serviceNameSpace);
        fillTenantVersion(config);
        // The map is cleared and rebuilt on every change so that tenants removed from the config
        // no longer map to a version, under the lock that readers take, so none sees it half built.
        config.addChangeListener(changeEvent -> {
            synchronized (this) {
                tenantVersionMap.clear();
                fillTenantVersion(config);
            }
        });
    }

    /**
     * Inverts key-to-list into tenant-to-version: key "v2" with value "a,b" puts a→v2 and b→v2. A
     * tenant listed under two keys keeps whichever key is iterated last. Pieces are not trimmed,
     * so "a, b" stores " b".
     */
    public void fillTenantVersion(Config config){
        config.getPropertyNames()
                .stream().forEach(version->{
                    String tenantIds=config.getProperty(version, null);
                    if(Objects.nonNull(tenantIds)){
                        Arrays.stream(tenantIds.split(",")).forEach(tenantId->{
                            tenantVersionMap.put(tenantId,version);
                        });
                    }
                });
    }

    /**
     * A null or empty id, or one absent from the map, yields "default". Otherwise the version
     * whose list named the tenant is returned.
     */
    @Override
    public synchronized String getServiceVersion(String tenantId){
        if(StringUtils.isEmpty(tenantId) ||!tenantVersionMap.containsKey(tenantId)){
            return "default";
        }
        return tenantVersionMap.get(tenantId);
    }


}
