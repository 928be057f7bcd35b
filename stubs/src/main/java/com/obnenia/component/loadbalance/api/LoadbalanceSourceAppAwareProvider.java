package com.obnenia.component.loadbalance.api;

/**
 * Implemented by the hosting platform: tells whether it holds no source information for an app.
 */
public interface LoadbalanceSourceAppAwareProvider {

    boolean isSourceInfoNull(String appId);
}
