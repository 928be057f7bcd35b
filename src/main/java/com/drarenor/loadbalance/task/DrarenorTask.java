package com.drarenor.loadbalance.task;

/**
 * 这是一个可执行的任务
 * 每个具体的任务都必须继承DrarenorTask
 */
public interface DrarenorTask {


}
