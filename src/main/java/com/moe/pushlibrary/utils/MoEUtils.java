/*
 * Reads and writes the SDK's settings in one private preferences file, and holds small helpers
 * that convert between Bundles and JSON, describe the device, and start the SDK's broadcasts. Each
 * getter returns a fixed default when its key is missing, so callers never have to test whether a
 * value is there. The setters use apply, which updates the in-memory values at once and writes to
 * disk later. sContext is set by RestClient's constructor, and deviceInfo adds its context-based
 * fields only after that has happened.
 */
package com.moe.pushlibrary.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.SendReport;

import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's stored settings (one SharedPreferences file, keys from MoEConstants) and small helpers.
 */
public class MoEUtils {

    private static final String TAG = "MoE:MoEUtils";
    private static final String PREF_NAME = "pref_moe";

    /**
     * The application context of the last RestClient, for deviceInfo, which takes none.
     */
    static Context sContext;

    public static SharedPreferences getPrefs(Context context) {
        // Every call with any Context reaches the same file, because the name is fixed and the
        // mode is private.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void SaveCurrentExponentialCounter(Context context, int counter) {
        // Written with apply, so a read made right after the call already sees the new counter.
        getPrefs(context).edit().putInt(MoEConstants.EXPONENTIAL_CONSTANT_MOE, counter).apply();
    }

    public static int getCurrentExponentialCounter(Context context) {
        // 0 until a counter has been saved.
        return getPrefs(context).getInt(MoEConstants.EXPONENTIAL_CONSTANT_MOE, 0);
    }

    public static boolean checkPlayServices(Context context) {
        // Every status other than SUCCESS, such as missing or needing an update, gives false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Numbers stay numbers (MoEInboxListAdapter reads MOE_MSG_RECEIVED_TIME with getLong).
     */
    public static String convertBundletoJSONString(Bundle extras) {
        JSONObject json = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                // JSONObject.put rejects NaN and infinite numbers. That key is then logged and
                // left out, and the other keys are still copied.
                json.put(key, JSONObject.wrap(extras.get(key)));
            } catch (JSONException e) {
                Log.e(TAG, "convertBundletoJSONString", e);
            }
        }
        return json.toString();
    }

    /**
     * Booleans, ints, longs and doubles keep their Bundle type; nested objects and arrays are
     * stored as their JSON text.
     */
    public static Bundle convertJSONObjecttoBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value != null && value != JSONObject.NULL) {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    public static void copyCouponCodeToClipboard(Context context, String couponCode) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("coupon code", couponCode));
        // Toast.makeText needs a thread with a Looper, so this method must be called from such a
        // thread, such as the main thread.
        Toast.makeText(context, "Coupon code copied: " + couponCode, Toast.LENGTH_SHORT).show();
        JSONObject attrs = new JSONObject();
        try {
            attrs.put(MoEConstants.COUPON_CODE, couponCode);
        } catch (JSONException e) {
            Log.e(TAG, "copyCouponCodeToClipboard", e);
        }
        // Recorded through MoEHelper, so the copy is sent with the other stored events.
        MoEHelper.getInstance(context).trackEvent(MoEConstants.EVENT_ACTION_COUPON_CODE_COPY, attrs);
    }

    /**
     * The device registered with the push service (body of registerGCM).
     */
    public static JSONObject deviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put(MoEConstants.GENERIC_PARAM_V2_KEY_OS, MoEConstants.GENERIC_PARAM_V2_VALUE_OS);
            info.put(MoEConstants.GENERIC_PARAM_V2_KEY_OS_VERSION, Build.VERSION.RELEASE);
            // The API level number is sent next to the release name of the OS.
            info.put("api_level", Build.VERSION.SDK_INT);
            info.put(MoEConstants.GENERIC_PARAM_V2_KEY_MODEL, Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("locale", Locale.getDefault().toString());
            info.put(MoEConstants.GENERIC_PARAM_V2_KEY_TIMEZONE, TimeZone.getDefault().getID());
            // Read once into a local, so the four fields below use the same context even if
            // another RestClient changes sContext at the same moment.
            Context context = sContext;
            if (context != null) {
                info.put(MoEConstants.GENERIC_PARAM_V2_KEY_GCM_ID, getRegistrationId(context));
                info.put(MoEConstants.GENERIC_PARAM_V2_KEY_APP_VERSION, getAppVersion(context));
                info.put(MoEConstants.GENERIC_PARAM_V2_KEY_UUID, getUUID(context));
                // JSONObject.put with a null value removes the key, so a device without this id
                // sends no android id field.
                info.put(MoEConstants.GENERIC_PARAM_V2_KEY_ANDROID_ID,
                        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        } catch (JSONException e) {
            // A failing put skips the remaining fields, and the object built so far is still
            // returned.
            Log.e(TAG, "deviceInfo", e);
        }
        return info;
    }

    public static String getAppMoeId(Context context) {
        return getPrefs(context).getString(MoEConstants.APP_MOE_ID, null);
    }

    public static String getHasOffersId(Context context) {
        return getPrefs(context).getString(MoEConstants.HAS_OFFERS_ID, null);
    }

    public static String getInstallReferrer(Context context) {
        return getPrefs(context).getString(MoEConstants.INSTALL_REFERRER_MOE, null);
    }

    public static int getLastNotificationID(Context context) {
        return getPrefs(context).getInt(MoEConstants.PREF_KEY_LAST_NOTIFICATION_ID, 0);
    }

    public static void setLastNotificationID(Context context, int id) {
        getPrefs(context).edit().putInt(MoEConstants.PREF_KEY_LAST_NOTIFICATION_ID, id).apply();
    }

    public static String getLastPushCampaignId(Context context) {
        return getPrefs(context).getString(MoEConstants.MOE_LAST_CAMPAIGN_ID, null);
    }

    public static void setLastPushCampaignId(String campaignId, Context context) {
        getPrefs(context).edit().putString(MoEConstants.MOE_LAST_CAMPAIGN_ID, campaignId).apply();
    }

    /**
     * The icon given to MoEHelper.Register, else the app's icon.
     */
    public static int getNotificationIcon(Context context) {
        // The app's icon is only the default; a stored icon of any value wins over it.
        return getPrefs(context).getInt(MoEConstants.MOE_NOTIFICATION_ICON, context.getApplicationInfo().icon);
    }

    public static Uri getNotificationTone(Context context) {
        String tone = getPrefs(context).getString(MoEConstants.PREF_KEY_NOTIFICATION_TONE, null);
        // A stored tone must be text that Uri.parse accepts; when none is stored, the system's
        // default notification sound is used.
        return tone == null ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(tone);
    }

    public static MoEHelper.NOTIFICATION_TYPE getNotificationType(Context context) {
        String type = getPrefs(context).getString(MoEConstants.PREF_KEY_NOTIFICATION_TYPE, null);
        // The stored text must be an enum name, SINGLE or MULTIPLE, because valueOf throws for any
        // other text.
        return type == null ? MoEHelper.NOTIFICATION_TYPE.SINGLE : MoEHelper.NOTIFICATION_TYPE.valueOf(type);
    }

    public static String getPassServiceName(Context context) {
        return getPrefs(context).getString(MoEConstants.MOE_PASS_SERVICE_NAME, null);
    }

    public static boolean shouldPassNotification(Context context) {
        return getPrefs(context).getBoolean(MoEConstants.MOE_SHOULD_PASS_NOTIFICATION, false);
    }

    /**
     * "" when there is none or when it was stored by another version of the app (GCM ids are per
     * app version).
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // With no stored version the default MIN_VALUE never matches a real versionCode, so an id
        // without a version counts as none. For example, an id stored under versionCode 12 gives
        // "" once the app is at 13.
        if (prefs.getInt(MoEConstants.PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return prefs.getString(MoEConstants.PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        // The id and the app version are written in one edit, so they stay paired for the check in
        // getRegistrationId.
        getPrefs(context).edit().putString(MoEConstants.PROPERTY_REG_ID, registrationId)
                .putInt(MoEConstants.PROPERTY_APP_VERSION, getAppVersion(context)).apply();
    }

    public static String getSenderId(Context context) {
        return getPrefs(context).getString(MoEConstants.SENDER_ID, null);
    }

    /**
     * True once the push service answered initialize with a uid.
     */
    public static boolean isInitialized(Context context) {
        // Set only by MoEHelper.initialize's background task, together with the uid.
        return getPrefs(context).getBoolean(MoEConstants.APP_INITIALIZED_MOE, false);
    }

    public static boolean isSkipGCMRegistration(Context context) {
        return getPrefs(context).getBoolean(MoEConstants.PREF_KEY_SKIP_GCM_UPDATE, false);
    }

    public static void saveSmartTriggerList(Context context, String triggers) {
        getPrefs(context).edit().putString(MoEConstants.PREF_KEY_SMART_ACTIONS, triggers).apply();
    }

    /**
     * Has SendReport send the stored events.
     */
    public static void sendViews(Context context) {
        // An explicit intent, so only the SendReport receiver gets it.
        context.sendBroadcast(new Intent(context, SendReport.class));
    }

    public static void setNotificationReceived(Context context, boolean received) {
        getPrefs(context).edit().putBoolean(MoEConstants.MOE_IS_PUSH_RECEIVED, received).apply();
    }

    static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package cannot be found. A registration id stored in that case matches
            // only while the lookup keeps failing.
            return 0;
        }
    }

    /**
     * An id made once per install.
     */
    static synchronized String getUUID(Context context) {
        // Synchronized, so two threads in this process cannot each create and store a different
        // id.
        SharedPreferences prefs = getPrefs(context);
        String uuid = prefs.getString(MoEConstants.APP_UUID_MOE, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once, so the next call finds this id even
            // before it reaches disk.
            prefs.edit().putString(MoEConstants.APP_UUID_MOE, uuid).apply();
        }
        return uuid;
    }
}
