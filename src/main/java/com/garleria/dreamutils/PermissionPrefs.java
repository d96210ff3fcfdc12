/*
 * Stores one boolean flag in the default shared preferences; it reads false until setGranted is
 * called, so a first run sees false.
 */
package com.garleria.dreamutils;

import android.content.Context;
import android.preference.PreferenceManager;

/** Whether the permissions were asked for on an earlier run. */
public class PermissionPrefs {
    private static final String KEY = "permission_granted";

    public static boolean isGranted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    public static void setGranted(Context context, boolean granted) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, granted).apply();
    }
}
