package com.obnenia.component.loadbalance.api;

import com.drarenor.loadbalance.scan.candidate.DWTargetResource;

import java.util.List;

import org.springframework.core.env.Environment;

/**
 * Implemented by the hosting platform: the module resources to scan, read from the property named by
 * propertyKey.
 */
public interface LoadbalanceModuleTargetResourceProvider {

    List<DWTargetResource> get(Environment environment, String propertyKey);
}
