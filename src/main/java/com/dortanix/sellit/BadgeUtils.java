package com.dortanix.sellit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Unread count on the launcher icon, through the badge broadcast that launchers listen to.
 * Safe off the main thread.
 */
public class BadgeUtils {
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launcher != null ? launcher.getComponent() : null;
        if (component == null)
            return;
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }

    /**
     * Counts the unread messages of the known conversations again and shows that count.
     */
    public static void updateBadgeNumber(Context context) {
        GlobalData.mNumUnseenMessages = ChatDataSource.numUnreadMessages(context);
        setBadge(context, GlobalData.mNumUnseenMessages);
    }
}
