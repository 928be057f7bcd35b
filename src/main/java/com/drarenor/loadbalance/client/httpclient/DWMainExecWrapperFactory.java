package com.drarenor.loadbalance.client.httpclient;

/**
 * Gives the wrappers that DWHttpClientBuild puts around the main exec.
 */
public interface DWMainExecWrapperFactory {

    DWMainExecWrapper getWrapper();

    DWMainExecWrapper getWrapper(boolean defaultModel);
}
