package com.obnenia.component.loadbalance.api;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;

import java.util.List;

import org.springframework.core.env.Environment;

/**
 * Implemented by the hosting platform: the group resources to scan, read from the property named by
 * propertyKey.
 */
public interface LoadbalanceGroupTargetResourceProvider {

    List<DWTargetResource> get(Environment environment, String propertyKey);
}
