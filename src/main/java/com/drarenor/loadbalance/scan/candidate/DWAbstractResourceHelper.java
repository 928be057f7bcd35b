package com.drarenor.loadbalance.scan.candidate;

/**
 * 资源助手
 */
public abstract class DWAbstractResourceHelper implements DWResourceHelper {

}
