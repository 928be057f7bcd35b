/*
 * Keeps a default task processor plus per-key processors in a concurrent map shared across
 * threads, and leaves task storage to subclasses.
 */
package com.drarenor.loadbalance.task;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @ClassName DrarenorAbstractTaskExecuteEngine
 */
public abstract class DrarenorAbstractTaskExecuteEngine<T extends DrarenorTask>  implements DrarenorTaskExecuteEngine<T>{
  private DrarenorTaskProcessor defaultTaskProcessor;
  private final ConcurrentHashMap<Object, DrarenorTaskProcessor> taskProcessors = new ConcurrentHashMap<Object, DrarenorTaskProcessor>();

  @Override
  public void setDefaultTaskProcessor(DrarenorTaskProcessor defaultTaskProcessor) {
    this.defaultTaskProcessor = defaultTaskProcessor;
  }

  public  DrarenorTaskProcessor getDefaultTaskProcessor(){
    return defaultTaskProcessor;
  }
  @Override
  public DrarenorTaskProcessor getProcessor(Object key) {
    // Falls back to the default, which stays null until setDefaultTaskProcessor is called.
    return taskProcessors.containsKey(key) ? taskProcessors.get(key) : defaultTaskProcessor;
  }

  @Override
  public void addProcessor(Object key, DrarenorTaskProcessor taskProcessor) {
    // The first processor added for a key wins; later ones for the same key are ignored.
    taskProcessors.putIfAbsent(key,taskProcessor);
  }
}
