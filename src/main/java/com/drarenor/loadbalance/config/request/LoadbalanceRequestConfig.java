/*
 * A plain settings bean that DWLoadBalanceAutoConfiguration binds under dw.loadbalance. Each kind
 * of limit pairs a boolean switch with its values: the time limit with two timeouts, and the size
 * limit with a maximum size.
 */
package com.drarenor.loadbalance.config.request;

/**
 * Time and size limits that the route planners put on a balanced request (prefix dw.loadbalance).
 */
public class LoadbalanceRequestConfig {

    private boolean enableRequestTimeLimit;
    /**
     * Both timeouts stay at -1 unless configured.
     */
    private int connectionRequestTimeout = -1;
    private int socketTimeout = -1;
    /**
     * Both switches default to false and maxRequestSize to 0 when nothing is bound.
     */
    private boolean enableRequestSizeLimit;
    private long maxRequestSize;

    public boolean isEnableRequestTimeLimit() {
        return enableRequestTimeLimit;
    }

    public void setEnableRequestTimeLimit(boolean enableRequestTimeLimit) {
        this.enableRequestTimeLimit = enableRequestTimeLimit;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public boolean isEnableRequestSizeLimit() {
        return enableRequestSizeLimit;
    }

    public void setEnableRequestSizeLimit(boolean enableRequestSizeLimit) {
        this.enableRequestSizeLimit = enableRequestSizeLimit;
    }

    public long getMaxRequestSize() {
        return maxRequestSize;
    }

    public void setMaxRequestSize(long maxRequestSize) {
        this.maxRequestSize = maxRequestSize;
    }
}
