package com.drarenor.loadbalance.properties.multiple;

/**
 * Multi-app mode (prefix dw.loadbalance): one process hosts several apps, each with its own
 * discovery and published metadata.
 */
public class MultipleAPPProperties {

    private boolean multipleApp;

    public boolean isMultipleApp() {
        return multipleApp;
    }

    public void setMultipleApp(boolean multipleApp) {
        this.multipleApp = multipleApp;
    }
}
