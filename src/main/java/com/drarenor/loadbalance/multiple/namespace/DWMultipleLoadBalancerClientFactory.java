package com.drarenor.loadbalance.multiple.namespace;

import com.drarenor.loadbalance.multiple.context.MultipleNamedContextFactory;

/**
 * One child context per appId in multi-app mode, holding that app's discovery settings,
 * registration and metadata publisher.
 */
public class DWMultipleLoadBalancerClientFactory extends MultipleNamedContextFactory {

    public static final String PROPERTY_NAME = "multiple.app.metadata.app.name";

    /** Prefix of the property, followed by the appId, that holds the app's GroupedMetadata. */
    public static final String GROUPED_METADATA_PROPERTY_PREFIX = "multiple.app.metadata.app..";

    public DWMultipleLoadBalancerClientFactory() {
        super(DWMultipleAppConfiguration.class, "multiple.app", PROPERTY_NAME);
    }
}
