/*
 * Static counter, starting at zero, shared across the whole JVM.
 */
package com.drarenor.loadbalance.service;

import java.util.concurrent.atomic.AtomicInteger;

public  class ApiIndexV2 {
    public static AtomicInteger apiIndexV2 = new AtomicInteger(0);
}
