package com.drarenor.loadbalance.multiple.metadata;

import java.util.Set;

/**
 * One app's published APIs in multi-app mode; the group is the app's service name.
 */
public class GroupedMetadata {

    private Set<String> apiSet;
    private Set<String> apiSetV2;
    private String group;

    public void setApiSet(Set<String> apiSet) {
        this.apiSet = apiSet;
    }

    public void setApiSetV2(Set<String> apiSetV2) {
        this.apiSetV2 = apiSetV2;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
