/*
 * Builds and sends one request to the push service. The constructor checks for an app id, records
 * the application context for MoEUtils.deviceInfo, and adds the standard query parameters for V1
 * or V2. The caller then adds more parameters and an optional body, calls Execute, and reads the
 * code and body from the getters. Parameters are kept in order in a list, so names may repeat.
 * Execute resets the result first and sends every parameter each time it is called.
 */
package com.moe.pushlibrary.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.exceptions.SDKNotInitializedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * One request to the push service. The generic params of the API version come first in the
 * query string, then the ones added with AddParam; a POST also sends the body as JSON.
 */
public class RestClient {

    /**
     * Picks the standard parameter set: V1 sends six keys, and V2 adds time, time zone, model,
     * install id and android id.
     */
    public enum API_VERSION {
        V1, V2
    }

    /**
     * Sends the push service's calls to another server. When set, for example to
     * "http://localhost:8080/moe/", the URL "https://api.moengage.com/v1/initialize" is called as
     * "http://localhost:8080/moe/api.moengage.com/v1/initialize" (scheme dropped, host kept as the
     * first path segment). Null calls the URLs as given. Starts from the system property
     * "moe.service.url".
     */
    public static String SERVICE_BASE_URL_OVERRIDE = System.getProperty("moe.service.url");

    private static final String TAG = "MoE:RestClient";
    private static final int TIMEOUT = 15000;

    private final String mUrl;
    /**
     * Pairs of name and value in the order they were added; the standard parameters always come
     * first.
     */
    private final List<String[]> mParams = new ArrayList<String[]>();
    private String mBody;
    private int mResponseCode;
    /**
     * Stays null when nothing was read, and also when a status of 400 or more came with no error
     * stream.
     */
    private String mResponse;

    public RestClient(String url, Context context, API_VERSION version) throws SDKNotInitializedException {
        String appId = MoEUtils.getAppMoeId(context);
        // Both a null and an empty app id are rejected before any state is changed, including
        // sContext.
        if (TextUtils.isEmpty(appId)) {
            throw new SDKNotInitializedException("No app id: MoEHelper.initialize was not called");
        }
        // Kept so that deviceInfo, which takes no context, can add the registration id, app
        // version, install id and android id.
        MoEUtils.sContext = context.getApplicationContext();
        mUrl = url;

        String appVersion = Integer.toString(MoEUtils.getAppVersion(context));
        // Before initialize has stored a uid this is null, and AddParam then leaves the parameter
        // out.
        String uid = MoEUtils.getPrefs(context).getString(MoEConstants.APP_UNIQUE_ID_MOE, null);
        String gcmId = MoEUtils.getRegistrationId(context);
        if (version == API_VERSION.V1) {
            AddParam(MoEConstants.GENERIC_PARAM_V1_KEY_APP_ID, appId);
            AddParam(MoEConstants.GENERIC_PARAM_V1_KEY_APP_VERSION, appVersion);
            AddParam(MoEConstants.GENERIC_PARAM_V1_KEY_UID, uid);
            AddParam(MoEConstants.GENERIC_PARAM_V1_KEY_LIB_VERSION, Integer.toString(MoEConstants.LIB_VERSION));
            AddParam(MoEConstants.GENERIC_PARAM_V1_KEY_OS, MoEConstants.GENERIC_PARAM_V1_VALUE_ANDROID);
            AddParam(MoEConstants.GENERIC_PARAM_V1_KEY_GCM_ID, gcmId);
        } else {
            long now = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_APP_ID, appId);
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_APP_VERSION, appVersion);
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_UID, uid);
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_LIBVERSION, Integer.toString(MoEConstants.LIB_VERSION));
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_OS, MoEConstants.GENERIC_PARAM_V2_VALUE_OS);
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_OS_VERSION, Integer.toString(Build.VERSION.SDK_INT));
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_GCM_ID, gcmId);
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_MODEL, Build.MODEL);
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_UUID, MoEUtils.getUUID(context));
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_TIMEZONE, tz.getID());
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_TIMESTAMP, Long.toString(now));
            // The offset is in milliseconds and includes daylight saving time at that moment; for
            // example, UTC+5:30 gives 19800000.
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_TIMEZONE_OFFSET, Integer.toString(tz.getOffset(now)));
            AddParam(MoEConstants.GENERIC_PARAM_V2_KEY_ANDROID_ID,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    }

    /**
     * A null value is left out.
     */
    public void AddParam(String name, String value) {
        if (value != null) {
            mParams.add(new String[]{name, value});
        }
    }

    public void AddBody(String body) {
        mBody = body;
    }

    /**
     * Sends the request. A connection failure leaves response code 0 ("no network") and no
     * response.
     */
    public void Execute(RequestMethod method) throws Exception {
        StringBuilder query = new StringBuilder();
        for (String[] param : mParams) {
            // Names and values are form-encoded as UTF-8, so "a b" becomes "a+b" and "x&y" becomes
            // "x%26y".
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param[0], "UTF-8"))
                    .append('=').append(URLEncoder.encode(param[1], "UTF-8"));
        }
        // The override is applied before the query is added, so the query is never changed by it.
        String url = serviceUrl(mUrl);
        if (query.length() > 0) {
            // A URL that already has a query gets the new parameters after "&" instead of a second
            // "?".
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }

        // Reset on each call, so a failed attempt never shows the previous response.
        mResponseCode = 0;
        mResponse = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method.name());
            if (method == RequestMethod.POST) {
                // A null body is sent as an empty one, and only POST sends a body, so a body set
                // for a GET is ignored.
                byte[] body = (mBody == null ? "" : mBody).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The fixed length is the UTF-8 byte count, not the number of characters, so text
                // outside ASCII is still sent in full.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Statuses of 400 or more are read from the error stream, which can be null, so the
            // body of an error response is kept when there is one.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            mResponse = in == null ? null : read(in);
            // Set only after the body has been read, so an IOException while reading leaves the
            // code at 0.
            mResponseCode = code;
        } catch (IOException e) {
            // Only IOException is caught and logged here; other exceptions reach the caller
            // through the throws clause.
            Log.e(TAG, "Execute " + url + ": " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponse() {
        return mResponse;
    }

    private static String serviceUrl(String url) {
        String base = SERVICE_BASE_URL_OVERRIDE;
        int scheme = url.indexOf("://");
        // An unset or empty override, or a URL without "://", leaves the URL unchanged.
        if (TextUtils.isEmpty(base) || scheme < 0) {
            return url;
        }
        // A missing trailing slash is added to the base, then everything after "://" is appended.
        // For example, base B with host h and path /p gives B/h/p.
        return (base.endsWith("/") ? base : base + "/") + url.substring(scheme + 3);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
        // Always decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
