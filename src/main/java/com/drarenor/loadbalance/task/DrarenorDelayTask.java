package com.drarenor.loadbalance.task;

/**
 * @ClassName DrarenorDelayTask
 */
public abstract  class DrarenorDelayTask implements DrarenorTask{


    /**
     * 如果任务需要合并,必须重写子类merge方法
     * @param existTask
     */
    public abstract  void merge(DrarenorDelayTask existTask);



}
