/*
 * Reads and writes three app-wide values in the default shared preferences: a pending notification
 * event id, whether the left-menu slide guide still shows, and whether multi-factor unlock is
 * supported. Each method fetches the preferences again from the context it is given, so callers
 * share state only through the stored keys.
 */
package com.torvabex.commonlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Saved settings, in the app's default shared preferences.
 */
public class SharedUtils {

    private static final String KEY_NOTIFICATION_EVENT_ID = "notification_event_id";
    private static final String KEY_NEED_GUIDE_SLID_LEFT_MENU = "need_guide_slid_left_menu";
    private static final String KEY_SUPPORT_MFA = "support_mfa";

    private static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The push event whose notification is to be opened; -1 means none.
     */
    public static long getNotificationEventID(Context context) {
        // Writing -1 reads back the same as never writing, so saving -1 clears the pending event.
        return getSettings(context).getLong(KEY_NOTIFICATION_EVENT_ID, -1);
    }

    public static void saveNotificationEventID(Context context, long eventId) {
        getSettings(context).edit().putLong(KEY_NOTIFICATION_EVENT_ID, eventId).apply();
    }

    public static boolean isNeedGuideSlidLeftMenu(Context context) {
        // Defaults to true, so the guide shows until false is saved.
        return getSettings(context).getBoolean(KEY_NEED_GUIDE_SLID_LEFT_MENU, true);
    }

    public static void saveIsNeedGuideSlidLeftMenu(Context context, boolean isNeed) {
        getSettings(context).edit().putBoolean(KEY_NEED_GUIDE_SLID_LEFT_MENU, isNeed).apply();
    }

    public static boolean isSupportMFA(Context context) {
        // Only read here, so it stays false until the key is stored.
        return getSettings(context).getBoolean(KEY_SUPPORT_MFA, false);
    }
}
