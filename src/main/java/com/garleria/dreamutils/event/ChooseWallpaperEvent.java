/*
 * A plain event holding the fragment, package name and optional paper path of a chosen wallpaper;
 * its public fields can be changed after construction.
 */
package com.garleria.dreamutils.event;

import android.support.v4.app.Fragment;

/**
 * A wallpaper was chosen: the store opens the preview from fragment and saves paperPath.
 */
public class ChooseWallpaperEvent {
    public Fragment fragment;
    public String pkgName;
    public String paperPath;

    public ChooseWallpaperEvent(Fragment fragment, String pkgName) {
        // paperPath stays null here.
        this(fragment, pkgName, null);
    }

    public ChooseWallpaperEvent(Fragment fragment, String pkgName, String paperPath) {
        this.fragment = fragment;
        this.pkgName = pkgName;
        this.paperPath = paperPath;
    }
}
