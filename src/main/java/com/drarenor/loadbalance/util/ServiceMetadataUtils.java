package com.drarenor.loadbalance.util;

import java.util.concurrent.TimeUnit;

/**
 * The default metadata delay is 30 seconds, stored as 30000 milliseconds.
 */
public class ServiceMetadataUtils {

    /**
     * default delay of service metadata, in milliseconds.
     */
    public static final long SERVICE_METADATA_DEFAULT_DELAY = TimeUnit.SECONDS.toMillis(30);
}
