// Stand-in for the Nanigans ad-tracking SDK: keeps the tracked events in memory (nothing is sent).
package com.nanigans.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the SDK, nothing is sent: each tracked event becomes a map kept in memory for getEvents.
 * onApplicationCreate ignores its context and Facebook app id and keeps only the app id.
 */
public class NanigansEventManager {

    public enum TYPE {
        USER
    }

    private static final NanigansEventManager sInstance = new NanigansEventManager();

    private final List<Map<String, String>> mEvents = new ArrayList<Map<String, String>>();
    private int mAppId;
    private String mUserId;

    private NanigansEventManager() {
    }

    public static NanigansEventManager getInstance() {
        return sInstance;
    }

    public synchronized void onApplicationCreate(Context context, String facebookAppId, int appId) {
        mAppId = appId;
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    public void trackAppLaunch() {
        track("LAUNCH", "launch");
    }

    public void trackUserRegistration(String userId) {
        track("REGISTRATION", "registration", new NanigansEventParameter("user_id", userId));
    }

    public void trackNanigansEvent(TYPE type, String name, NanigansEventParameter... parameters) {
        track(type.name(), name, parameters);
    }

    // Each event: "type", "name", the app id and the current user id, then the parameters.
    private synchronized void track(String type, String name, NanigansEventParameter... parameters) {
        Map<String, String> event = new LinkedHashMap<String, String>();
        event.put("type", type);
        event.put("name", name);
        event.put("app_id", String.valueOf(mAppId));
        event.put("uid", mUserId);
        for (NanigansEventParameter parameter : parameters)
            event.put(parameter.mName, parameter.mValue);
        mEvents.add(event);
    }

    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<Map<String, String>>(mEvents);
    }
}
