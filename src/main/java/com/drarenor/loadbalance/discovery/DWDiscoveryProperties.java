/*
 * Holds two concurrent sets, so they can be filled and read from different threads without extra
 * locking. The API set is filled from outside, and initEaiApiSet copies its EAI-tagged entries
 * into the EAI set.
 */
package com.drarenor.loadbalance.discovery;

import com.drarenor.loadbalance.matcher.v2.DWAbstractMatcherV2;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The APIs this instance has published, and among them the EAI ones.
 */
public class DWDiscoveryProperties {

    private final Set<DWAPiMetadata> apiSetV2 = ConcurrentHashMap.newKeySet();
    private final Set<DWAPiMetadata> eaiSetV2 = ConcurrentHashMap.newKeySet();

    public Set<DWAPiMetadata> getApiSetV2() {
        return apiSetV2;
    }

    public Set<DWAPiMetadata> getEaiSetV2() {
        return eaiSetV2;
    }

    public void initEaiApiSet() {
        // An entry is EAI when its tag includes EAI_TAG (4). For example, tag 36 (32|4) is copied
        // and tag 32 is not. The EAI set is only added to, so entries later removed from the API
        // set remain in it.
        apiSetV2.stream().filter(api -> (api.getTag() & DWAbstractMatcherV2.EAI_TAG) == DWAbstractMatcherV2.EAI_TAG)
                .forEach(eaiSetV2::add);
    }
}
