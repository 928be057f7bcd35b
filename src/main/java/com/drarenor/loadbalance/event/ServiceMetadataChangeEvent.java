package com.drarenor.loadbalance.event;

import com.alibaba.nacos.common.notify.Event;

/**
 * {@link Event} of Service Metadata change , including service instance metadata change and service property change.
 * In short , a event of service information cache value changes.
 *
 *
 */
public class ServiceMetadataChangeEvent extends Event {

}
