package com.drarenor.loadbalance.scan.metadata.compress;

/**
 * An API with its tags ORed into one tag, published as the instance metadata value "apiId|tag".
 */
public class DWCommonApiMetadata extends DWAPiMetadata {

    public DWCommonApiMetadata(String apiId, int[] tags) {
        super(apiId, or(tags));
    }

    private static int or(int[] tags) {
        int tag = 0;
        for (int each : tags) {
            tag |= each;
        }
        return tag;
    }

    public String getInstanceApi() {
        return getAPIid() + "|" + getTag();
    }
}
