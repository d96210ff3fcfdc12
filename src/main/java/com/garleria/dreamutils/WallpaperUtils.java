/*
 * Saves and reads the paper path for each wallpaper type or effect under its own key in the
 * default shared preferences. Each save overwrites the previous path, and a getter returns an
 * empty string when nothing was saved. The constructor keeps nothing; all access is static.
 */
package com.garleria.dreamutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The paper chosen for each wallpaper type and effect, kept for the wallpaper to read.
 */
public class WallpaperUtils {
    private static final String TYPE_3 = "paper_path_type3";
    private static final String TYPE_8 = "paper_path_type8";
    private static final String TYPE_11 = "paper_path_type11";

    public WallpaperUtils(Context context) {
    }

    /** The paper of the video (xlive) wallpaper, type 11. */
    public static String getVideoName(Context context) {
        // Shares its key with savePaperPathForType11, so it returns the path saved there.
        return prefs(context).getString(TYPE_11, "");
    }

    /** The paper of the water wallpaper, type 8. */
    public static String getWaterName(Context context) {
        // Reads the key written by savePaperPathForType8.
        return prefs(context).getString(TYPE_8, "");
    }

    public static String getPaperPathForType3(Context context) {
        return prefs(context).getString(TYPE_3, "");
    }

    public static void savePaperPathForType3(Context context, String path) {
        save(context, TYPE_3, path);
    }

    public static void savePaperPathForType8(Context context, String path) {
        save(context, TYPE_8, path);
    }

    public static void savePaperPathForType11(Context context, String path) {
        save(context, TYPE_11, path);
    }

    /**
     * The effect papers use keys of their own, apart from the type keys above.
     */
    public static void saveFallingStarPaperPath(Context context, String path) {
        save(context, "paper_path_fallingstar", path);
    }

    public static void saveBatPaperPath(Context context, String path) {
        save(context, "paper_path_bat", path);
    }

    public static void saveBubblePaperPath(Context context, String path) {
        save(context, "paper_path_bubble", path);
    }

    private static void save(Context context, String key, String path) {
        // apply writes to disk in the background, but a read right after already sees the new
        // path.
        prefs(context).edit().putString(key, path).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
