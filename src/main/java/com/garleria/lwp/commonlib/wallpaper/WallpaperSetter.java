/*
 * Starts the system's live wallpaper chooser or the preview of one package's wallpaper service,
 * both for result with the same request code so one result handler covers them, and can also set a
 * saved image as a static wallpaper.
 */
package com.garleria.lwp.commonlib.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garleria.dreamutils.WallpaperUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Opens the system's live wallpaper screens; their result comes back as request 3. */
public class WallpaperSetter {
    public static final int REQUEST_SET_WALLPAPER = 3;

    public static void openWallpaperChooser(Activity activity) {
        activity.startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), REQUEST_SET_WALLPAPER);
    }

    /** Previews the live wallpaper of pkgName, or opens the chooser when it has none. */
    public static void startPreview(Fragment fragment, String pkgName) {
        Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        if (!TextUtils.isEmpty(pkgName)) {
            // Looks up wallpaper services declared in pkgName; the first one found is previewed.
            List<ResolveInfo> services = fragment.getActivity().getPackageManager().queryIntentServices(
                    new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(pkgName), 0);
            // A package without a wallpaper service keeps the chooser intent.
            if (!services.isEmpty()) {
                intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(pkgName, services.get(0).serviceInfo.name));
            }
        }
        fragment.startActivityForResult(intent, REQUEST_SET_WALLPAPER);
    }

    public static boolean isLiveWallpaperRunning(Context context) {
        // Without a live wallpaper, such as with a plain image, getWallpaperInfo returns null.
        return WallpaperManager.getInstance(context).getWallpaperInfo() != null;
    }

    /** Sets the saved type-3 paper, an image file, as the wallpaper. */
    public static void applyWallpaper(Context context) {
        // When no path was saved, the file can't be read or setting fails, the error is only
        // printed and the wallpaper is left unchanged.
        try (InputStream in = new FileInputStream(WallpaperUtils.getPaperPathForType3(context))) {
            WallpaperManager.getInstance(context).setStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
