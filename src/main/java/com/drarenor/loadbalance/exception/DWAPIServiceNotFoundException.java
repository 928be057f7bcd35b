package com.drarenor.loadbalance.exception;

/**
 * Thrown when no instance of the service serves the requested API.
 */
public class DWAPIServiceNotFoundException extends RuntimeException {

    public DWAPIServiceNotFoundException(String message) {
        super(message);
    }
}
