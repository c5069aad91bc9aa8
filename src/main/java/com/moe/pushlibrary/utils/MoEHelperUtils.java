package com.moe.pushlibrary.utils;

import android.os.Bundle;
import android.util.Log;

public class MoEHelperUtils {

    /**
     * Logs every extra as key=value under the given tag. A null bundle is logged as such.
     */
    public static void dumpIntentExtras(Bundle extras, String tag) {
        if (extras == null) {
            Log.d(tag, "No extras");
            return;
        }
        for (String key : extras.keySet()) {
            Log.d(tag, key + "=" + extras.get(key));
        }
    }
}
