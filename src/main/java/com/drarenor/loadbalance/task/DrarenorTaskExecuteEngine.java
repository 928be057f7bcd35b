package com.drarenor.loadbalance.task;

import java.util.Collection;

/**
 * @ClassName DrarenorTaskExecuteEngine
 */
public interface DrarenorTaskExecuteEngine<T extends DrarenorTask> {


  /**
   * 基于任务特征，获取对应的执行处理器
   *
   * @param key 任务特征
   * @return 执行处理器
   */
  DrarenorTaskProcessor getProcessor(Object key);

  /**
   * 添加一个任务到任务执行队列中
   *
   * @param task 任务
   */
  void addTask(Object key, T task);

  /**
   * 从任务执行队列中移除一个任务
   *
   * @param key 任务
   */
  T removeTask(Object key);

  /**
   * 设置执行任务引擎默认处理器
   *
   * @param defaultTaskProcessor 默认处理器
   */
  void setDefaultTaskProcessor(DrarenorTaskProcessor defaultTaskProcessor);

  /**
   * 返回所有执行任务队列中的任务key集合
   */
  Collection<Object> getAllTaskKeys();

  /**
   * 添加处理器
   * @param key 任务特征
   * @param taskProcessor 处理器
   */
  void addProcessor(Object key, DrarenorTaskProcessor taskProcessor);

}
