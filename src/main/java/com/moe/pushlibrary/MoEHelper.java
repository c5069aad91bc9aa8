package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.moe.pushlibrary.models.MoEevent;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEConstants;
import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.ServerCommunication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point for the app: set up with the push service, GCM registration, and events.
 * Events are stored (MOESqliteHelper) and sent by SendReport when an activity stops. All state is
 * in the SDK's preferences, so every instance works on the same data.
 */
public class MoEHelper {

    private static final String TAG = "MoE:MoEHelper";

    /**
     * Debug logging of the SDK. Read by the SDK classes when they load.
     */
    public static boolean APP_DEBUG = false;

    public enum NOTIFICATION_TYPE {
        SINGLE, MULTIPLE
    }

    private static MoEHelper sInstance;
    private final Context mContext;

    public MoEHelper(Activity activity) {
        this((Context) activity);
    }

    private MoEHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized MoEHelper getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new MoEHelper(context);
        }
        return sInstance;
    }

    /**
     * Keeps the ids, then (off the main thread) gets the uid from the push service until it has
     * one, and logs the install once.
     */
    public void initialize(String senderId, String appId) {
        MoEUtils.getPrefs(mContext).edit().putString(MoEConstants.SENDER_ID, senderId)
                .putString(MoEConstants.APP_MOE_ID, appId).apply();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences prefs = MoEUtils.getPrefs(mContext);
                if (!MoEUtils.isInitialized(mContext)) {
                    String uid = ServerCommunication.initialize(mContext);
                    if (uid == null) {
                        Log.e(TAG, "initialize: no uid from the push service");
                        return null;
                    }
                    prefs.edit().putString(MoEConstants.APP_UNIQUE_ID_MOE, uid)
                            .putBoolean(MoEConstants.APP_INITIALIZED_MOE, true).commit();
                }
                if (!prefs.getBoolean(MoEConstants.PREF_KEY_INSTALL_LOGGED, false)
                        && ServerCommunication.logInstallEvent(mContext)) {
                    prefs.edit().putBoolean(MoEConstants.PREF_KEY_INSTALL_LOGGED, true).commit();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Keeps the small icon of the SDK's notifications and has PushGcmRegister register the device
     * for GCM (it does nothing when the device already has a registration id).
     */
    public void Register(int notificationIcon) {
        MoEUtils.getPrefs(mContext).edit().putInt(MoEConstants.MOE_NOTIFICATION_ICON, notificationIcon).apply();
        Intent intent = new Intent(mContext, PushGcmRegister.class);
        intent.putExtra(MoEConstants.SENDER_ID, MoEUtils.getSenderId(mContext));
        mContext.sendBroadcast(intent);
    }

    public void onStart(Activity activity) {
        trackEvent(MoEConstants.EVENT_ACTION_ACTIVITY_START, activityAttrs(activity));
    }

    /**
     * Tracks the stop and sends the stored events.
     */
    public void onStop(Activity activity) {
        trackEvent(MoEConstants.EVENT_ACTION_ACTIVITY_STOP, activityAttrs(activity));
        MoEUtils.sendViews(mContext);
    }

    /**
     * Drops the expired inbox messages.
     */
    public void onResume(Activity activity) {
        MOESqliteHelper.getHelper(mContext).deleteAllExpired();
    }

    /**
     * Nothing to do: the app shows no in-app messages.
     */
    public void onPause(Activity activity) {
    }

    /**
     * Stores the event; attrs may be null.
     */
    public void trackEvent(String action, JSONObject attrs) {
        Date now = new Date();
        String localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
        MOESqliteHelper.getHelper(mContext).addEvent(
                new MoEevent(action, attrs, Long.toString(now.getTime()), localTime));
        if (APP_DEBUG) {
            Log.d(TAG, "Event stored: " + action);
        }
    }

    public void setUserAttribute(String key, String value) {
        JSONObject attrs = new JSONObject();
        try {
            attrs.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "setUserAttribute", e);
        }
        trackEvent(MoEConstants.EVENT_ACTION_USER_ATTRIBUTE, attrs);
    }

    private static JSONObject activityAttrs(Activity activity) {
        JSONObject attrs = new JSONObject();
        try {
            attrs.put(MoEConstants.ACTIVITY_NAME_SEEN, activity.getClass().getName());
        } catch (JSONException e) {
            Log.e(TAG, "activityAttrs", e);
        }
        return attrs;
    }
}
