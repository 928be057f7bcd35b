package com.drarenor.loadbalance.task;

/**
 * @ClassName DrarenorAbstractExecuteTask
 */
public abstract class DrarenorAbstractExecuteTask implements DrarenorTask, Runnable {

}
