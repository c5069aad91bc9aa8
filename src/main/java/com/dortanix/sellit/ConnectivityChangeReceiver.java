package com.dortanix.sellit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by ChatActivity for connectivity changes; tells the chat screen that registered it.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof ChatActivity)
            ((ChatActivity) context).connectivityChanged();
    }
}
