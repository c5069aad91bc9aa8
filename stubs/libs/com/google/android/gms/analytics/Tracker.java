// Stand-in for Google Play services (analytics): keeps the hits it is sent, in memory (nothing is uploaded).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private String mAppName;
    private String mClientId;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    // The hit as built, plus the tracker's own fields.
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", mTrackingId);
        if (mAppName != null)
            hit.put("appName", mAppName);
        if (mClientId != null)
            hit.put("clientId", mClientId);
        mHits.add(hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
