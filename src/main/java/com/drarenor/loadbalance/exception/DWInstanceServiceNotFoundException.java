package com.drarenor.loadbalance.exception;

/**
 * Thrown when the service has no instance.
 */
public class DWInstanceServiceNotFoundException extends RuntimeException {

    public DWInstanceServiceNotFoundException(String message) {
        super(message);
    }
}
