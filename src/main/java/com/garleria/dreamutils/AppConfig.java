/*
 * Holds the app-wide settings as mutable static fields that other classes read directly. The
 * storage paths are built once, when the class is first loaded, from the external storage
 * directory: a root of /sdcard gives /sdcard/.livepaper/wallpapers for both the download root and
 * the paper root.
 */
package com.garleria.dreamutils;

import android.os.Environment;

import org.json.JSONObject;

/**
 * Settings of this wallpaper app that the store reads. A flavor may change them before the store
 * starts.
 */
public class AppConfig {
    /** 3: image paper applied at once; 8, 9: paper per effect; 11: xlive package. */
    public static int wallpaperType = 11;
    /** 3 makes the album pick videos; 8, 9 and 11 pick images. */
    public static int appType = 11;
    public static String flavor = "lwp";
    public static String effectName = "default";
    public static String fileExtension = "xlive";
    public static String lwpListKey = "lwp";
    public static String moreAppsListKey = "moreapps";
    /**
     * Relative to the wallpaper server: where later pages of every list are fetched from. The id
     * sent names both the list and the item the page follows.
     */
    public static String LIST_URL = "list";
    public static boolean diversionEnabled = true;
    public static boolean setWallpaperOnLaunch = false;
    /** Package of the live wallpaper whose preview opens; empty opens the system chooser. */
    public static String chooseWallpaperAction = "";
    public static String lwpControllerKey = "store";
    public static String videoName = "";
    public static String waterName = "";
    /** The config of the xlive package applied last. */
    public static JSONObject xliveConfigData;

    public static String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.livepaper";
    /**
     * Built from storageDir at class load, so assigning storageDir later leaves this and
     * paperRootDir on the old path.
     */
    public static String DOWNLOAD_ROOT = storageDir + "/wallpapers";
    public static String paperRootDir = DOWNLOAD_ROOT;
}
