package com.drarenor.loadbalance.task.service;

import com.drarenor.loadbalance.task.DrarenorDelayTask;

/**
 * A pending check of a service's metadata. It carries no data, so merging keeps nothing of the
 * older task.
 */
public class ServiceMetadataDelayTask extends DrarenorDelayTask {

    @Override
    public void merge(DrarenorDelayTask existTask) {
    }
}
