/*
 * Gives a device id kept in the default shared preferences under one key.
 */
package com.garleria.dreamutils.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class DeviceUtils {
    private static final String KEY = "device_uid";

    /** A random id made on first use and kept, so it is stable and never null. */
    public static String getUid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uid = prefs.getString(KEY, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            // apply saves in the background, but the in-memory preferences already hold the id, so
            // a second call returns the same one.
            prefs.edit().putString(KEY, uid).apply();
        }
        return uid;
    }
}
