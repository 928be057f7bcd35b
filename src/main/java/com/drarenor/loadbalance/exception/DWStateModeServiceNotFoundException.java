package com.drarenor.loadbalance.exception;

/**
 * Thrown when no instance of the service is in the tenant's region.
 */
public class DWStateModeServiceNotFoundException extends RuntimeException {

    public DWStateModeServiceNotFoundException(String message) {
        super(message);
    }
}
