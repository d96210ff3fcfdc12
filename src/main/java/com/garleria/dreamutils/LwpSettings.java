/*
 * Keeps one shared instance that stores the applied wallpaper package under a single preference
 * key; isApplied compares a name against that stored value.
 */
package com.garleria.dreamutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The package recorded as applied. */
public class LwpSettings {
    private static final String KEY = "applied_package";
    private static LwpSettings instance;
    private final SharedPreferences prefs;

    private LwpSettings(Context context) {
        // Taking the application context keeps the static instance from holding an activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized LwpSettings getInstance(Context context) {
        if (instance == null) {
            instance = new LwpSettings(context);
        }
        return instance;
    }

    public boolean isApplied(String packageName) {
        // Nothing recorded reads as an empty string, and isApplied(null) is false.
        return getAppliedPackage().equals(packageName);
    }

    public String getAppliedPackage() {
        return prefs.getString(KEY, "");
    }

    public void setAppliedPackage(Context context, String packageName) {
        prefs.edit().putString(KEY, packageName).apply();
    }
}
