/*
 * Carries, beside its source, the name of the one service whose region rules changed, so a
 * listener can act on that service alone.
 */
package com.drarenor.loadbalance.region;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a service's region rules change.
 */
public class RegionSwitchEvent extends ApplicationEvent {

    private final String serviceName;

    public RegionSwitchEvent(Object source, String serviceName) {
        super(source);
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
