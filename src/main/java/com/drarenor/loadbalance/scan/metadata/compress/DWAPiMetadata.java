package com.drarenor.loadbalance.scan.metadata.compress;

import java.util.Objects;

/**
 * One published API: its id and its tag, an OR of the API kind bits. Two are equal when both are.
 */
public abstract class DWAPiMetadata {

    private final String apiId;
    private final int tag;

    protected DWAPiMetadata(String apiId, int tag) {
        this.apiId = apiId;
        this.tag = tag;
    }

    public String getAPIid() {
        return apiId;
    }

    public int getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DWAPiMetadata)) {
            return false;
        }
        DWAPiMetadata api = (DWAPiMetadata) other;
        return tag == api.tag && apiId.equals(api.apiId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiId, tag);
    }
}
