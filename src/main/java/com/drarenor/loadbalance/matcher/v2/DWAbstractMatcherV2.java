package com.drarenor.loadbalance.matcher.v2;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * V2 matcher: reads the "dwapi.N" instance metadata entries, each "apiId|tag" where the tag is an
 * OR of the API kind bits below.
 */
public abstract class DWAbstractMatcherV2 {

    public static final int EAI_TAG = 4;
    public static final int EAI_CALLBACK_TAG = 8;
    public static final int VERSION_ABLE_TAG = 32;

    public abstract boolean canApply(HttpUriRequest httpUriRequest);

    public abstract String getCacheKey(HttpUriRequest httpUriRequest);

    public abstract boolean match(Map<String, String> metadata, HttpUriRequest httpUriRequest, boolean versionAble);

    public boolean isVersionAble(int[] tags) {
        for (int tag : tags) {
            if ((tag & VERSION_ABLE_TAG) == VERSION_ABLE_TAG) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a "dwapi.N" entry, read up to the first missing index, has the API id named by the
     * request's header, carries the kind bit and has the wanted versionability.
     */
    protected boolean matchApiId(Map<String, String> metadata, HttpUriRequest httpUriRequest, String headerName, int kindTag, boolean versionAble) {
        Header header = httpUriRequest.getFirstHeader(headerName);
        if (header == null) {
            return false;
        }
        for (int i = 0; metadata.containsKey("dwapi." + i); i++) {
            String[] apiSplits = metadata.get("dwapi." + i).split("\\|");
            if (apiSplits.length != 2) {
                continue;
            }
            int tag = Integer.parseInt(apiSplits[1]);
            if ((tag & kindTag) == kindTag && isVersionAble(new int[] {tag}) == versionAble
                    && apiSplits[0].equals(header.getValue())) {
                return true;
            }
        }
        return false;
    }
}
