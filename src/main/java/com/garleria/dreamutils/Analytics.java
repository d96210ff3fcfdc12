/*
 * Writes each event as one info line under the tag Analytics: the name, then a space and the map's
 * text when params is given, such as "open {from=menu}".
 */
package com.garleria.dreamutils;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Records app events in the log.
 */
public class Analytics {

    public static void logEvent(Context context, String name) {
        logEvent(context, name, null);
    }

    public static void logEvent(Context context, String name, Map<String, String> params) {
        Log.i("Analytics", name + (params == null ? "" : " " + params));
    }
}
