package com.drarenor.loadbalance.region;

import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.cloud.client.ServiceInstance;

/**
 * Keeps a tenant's requests on the instances of its region.
 */
public interface RegionSwitch {

    Optional<Predicate<? super ServiceInstance>> getRegionPredicate(String tenantId);
}
