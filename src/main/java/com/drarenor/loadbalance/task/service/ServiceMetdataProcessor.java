/*
 * Processor whose process returns false for every task, which the engine treats as a failure and
 * re-queues.
 */
package com.drarenor.loadbalance.task.service;

import com.drarenor.loadbalance.task.DrarenorTaskProcessor;

/**
 * @ClassName ServiceMetdataProcessor
 */
public class ServiceMetdataProcessor implements DrarenorTaskProcessor<ServiceMetadataDelayTask> {
  @Override
  public boolean process(ServiceMetadataDelayTask task) {
    return false;
  }
}
