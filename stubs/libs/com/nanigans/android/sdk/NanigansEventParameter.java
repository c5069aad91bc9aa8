// Stand-in for the Nanigans ad-tracking SDK: a named value sent with an event.
package com.nanigans.android.sdk;

public class NanigansEventParameter {
    final String mName;
    final String mValue;

    public NanigansEventParameter(String name, Object value) {
        mName = name;
        mValue = String.valueOf(value);
    }
}
