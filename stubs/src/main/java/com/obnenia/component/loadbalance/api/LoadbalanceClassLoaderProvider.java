package com.obnenia.component.loadbalance.api;

import java.util.Map;

/**
 * Implemented by the hosting platform: the application's class loader and each module's, by
 * module name.
 */
public interface LoadbalanceClassLoaderProvider {

    ClassLoader getApplicationClassLoader();

    Map<String, ClassLoader> getModuleClassLoaders();
}
