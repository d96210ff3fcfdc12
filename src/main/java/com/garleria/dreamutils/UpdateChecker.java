/*
 * check compares the installed version code with the one stored by the previous check, sets state
 * and stores the current code; getState reads the result, so call check first.
 */
package com.garleria.dreamutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Tells whether the app was updated since the last check: state 1 after an update, else 0.
 */
public class UpdateChecker {
    private static final String KEY = "checked_version_code";
    private final Context context;
    private int state;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void check() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Defaulting to current makes the first run read as not updated: stored 5 and installed 6
        // gives 1, then 6 is stored so the next check gives 0.
        int last = prefs.getInt(KEY, current);
        state = last != current ? 1 : 0;
        prefs.edit().putInt(KEY, current).apply();
    }

    public int getState() {
        return state;
    }
}
