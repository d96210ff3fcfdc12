/*
 * Helpers that check the active live wallpaper and open an app's page, falling back from the store
 * app's market link to a given web link.
 */
package com.garleria.dreamutils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.garleria.widget.mul_store.c.WallpaperUtils;

public class PermissionUtils {

    /** Whether this app's live wallpaper is the active one. */
    public static boolean isWallpaperSet(Context context) {
        return WallpaperUtils.isLiveWallpaperActive(context, context.getPackageName());
    }

    /** Opens the app's page in the store app, or url in a browser when there is no store app. */
    public static void openAppPage(Context context, String packageName, String url) {
        try {
            startView(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            if (!TextUtils.isEmpty(url)) {
                // If no app handles url either, this second ActivityNotFoundException reaches the
                // caller.
                startView(context, url);
            }
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because context may be an application context, which can't start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
