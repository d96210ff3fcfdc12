/*
 * Sets the status bar colour of the activity's window.
 */
package com.garleria.dreamutils;

import android.app.Activity;

public class StatusBarUtils {

    public static void setColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
