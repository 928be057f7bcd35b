/*
 * Delay-task engine that holds at most one pending task per key, merging each new task with the
 * one it replaces. It drains all pending tasks on a single daemon thread at a fixed delay. Each
 * round takes a snapshot of the keys, removes each task, runs it with its keyed or default
 * processor, and puts it back if processing returns false or throws.
 */
package com.drarenor.loadbalance.task.service;

import com.drarenor.loadbalance.task.DrarenorAbstractTaskExecuteEngine;
import com.drarenor.loadbalance.task.DrarenorDelayTask;
import com.drarenor.loadbalance.task.DrarenorTaskProcessor;
import com.drarenor.loadbalance.util.ServiceMetadataUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @ClassName ServiceMetadataTaskExecuteEngine
 */
public class ServiceMetadataTaskExecuteEngine extends DrarenorAbstractTaskExecuteEngine<DrarenorDelayTask> {


   private static  Log log = LogFactory.getLog(ServiceMetadataTaskExecuteEngine.class);
  /**
   * 任务队列
   */
  protected final  ConcurrentHashMap<Object, DrarenorDelayTask> tasks;
  /**
   * 任务调度池
   */
  private final  ScheduledExecutorService executor;
  /**
   *  lock
   */
  protected final ReentrantLock lock = new ReentrantLock();


  public ServiceMetadataTaskExecuteEngine(){
       tasks = new ConcurrentHashMap<Object, DrarenorDelayTask>();
       // A single daemon worker means rounds never overlap and the JVM can exit while it runs; the
       // first round also waits the default delay.
       executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
         @Override
         public Thread newThread(Runnable r) {
           Thread thread = new Thread(r);
           thread.setDaemon(true);
           thread.setName("com.drarenor.loadbalance.client.service.checker");
           return thread;
         }
       });
       //启动调度线程
       executor.scheduleWithFixedDelay(new ProcessRunnable(), ServiceMetadataUtils.SERVICE_METADATA_DEFAULT_DELAY, ServiceMetadataUtils.SERVICE_METADATA_DEFAULT_DELAY, TimeUnit.MILLISECONDS);
  }

  @Override
  public  void addTask(Object key, DrarenorDelayTask newTask) {
    // The lock turns the read, the merge and the put into one step, so a concurrent add cannot
    // slip between them and be lost.
    lock.lock();
    try {
      DrarenorDelayTask existTask = tasks.get(key);
      if (null != existTask) {
        //合并任务
        newTask.merge(existTask);
      }
      tasks.put(key, newTask);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public  DrarenorDelayTask removeTask(Object key){
    lock.lock();
    try {
      DrarenorDelayTask task = tasks.get(key);
      if(null == task) return null;

      return   tasks.remove(key);

    } finally {
      lock.unlock();
    }
  }

  @Override
  public  Collection<Object> getAllTaskKeys(){
    // A copy is returned, so the caller can iterate over it while tasks are added or removed.
    Collection<Object> keys = new HashSet<Object>();
    lock.lock();
    try {
      keys.addAll(tasks.keySet());
      } finally {
      lock.unlock();
    }
    return keys;
  }
  protected  void processTasks() {
       Collection<Object> keys = getAllTaskKeys();
       for(Object  taskKey: keys){
         // Null comes back when the key vanished after the snapshot was taken; such keys are
         // skipped.
         DrarenorDelayTask task = removeTask(taskKey);
         if(null == task) {
           continue;
         }
         DrarenorTaskProcessor processor = getProcessor(taskKey);
         if(null == processor){
           log.error("processor not found for task, so discarded. " + task);
           continue;
         }
         try{

           boolean result  = processor.process(task);
           if(!result){
              retryFailedTask(taskKey,task);
           }
         }catch (Throwable e) {
           log.error("drarenor task execute error ", e);
           retryFailedTask(taskKey, task);
         }
       }
  }



  /**
   * Re-adding goes through addTask, so if a newer task arrived for the key in the meantime, the
   * failed task merges it and takes its place; the retry waits for the next round because this
   * round's key snapshot is fixed.
   */
  private void retryFailedTask(Object key, DrarenorDelayTask task) {
    addTask(key, task);
  }



  private class ProcessRunnable implements Runnable {

    @Override
    public void run() {
      try {
        processTasks();
      } catch (Throwable e) {
        log.error(e.toString(), e);
      }
    }
  }
}
