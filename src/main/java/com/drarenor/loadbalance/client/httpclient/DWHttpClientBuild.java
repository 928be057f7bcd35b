/*
 * Subclasses HttpClientBuilder so that a DWMainExecWrapper can wrap the main execution chain while
 * the client is being built.
 */
package com.drarenor.loadbalance.client.httpclient;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.execchain.ClientExecChain;

public class DWHttpClientBuild extends HttpClientBuilder {

    private DWMainExecWrapper mainExecWrapper;


    public static HttpClientBuilder create(DWMainExecWrapper wrapper){
        return new DWHttpClientBuild(wrapper);
    }
    public static HttpClientBuilder custom(DWMainExecWrapper wrapper){
        return create(wrapper);
    }
    protected  DWHttpClientBuild(){

    }

    protected  DWHttpClientBuild(DWMainExecWrapper mainExecWrapper){
        this.mainExecWrapper=mainExecWrapper;
    }

    /**
     * HttpClientBuilder calls this hook while building. Without a wrapper, as with the no-argument
     * constructor, the chain is returned unchanged.
     */
    protected  ClientExecChain decorateMainExec(final ClientExecChain mainExec){
        if(null!=mainExecWrapper) {
            return mainExecWrapper.wrapperProtocolExec(mainExec);
        }else{
            return mainExec;
        }
    }
}
