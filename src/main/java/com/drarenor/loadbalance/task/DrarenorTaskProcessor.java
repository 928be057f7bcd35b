package com.drarenor.loadbalance.task;

/**
 * @ClassName DrarenorTaskProcessor
 * 任务执行器
 * 每个具体的具体的任务都必须有对应的执行器
 */
public interface DrarenorTaskProcessor<T extends DrarenorTask> {


  /**
   * Process a task.
   */
  boolean process(T task);

}
