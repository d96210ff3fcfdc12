/*
 * Checks that findLiveWallpapers returns only installed packages whose metadata sets IS_BJF_LWP to
 * true, and that it turns each into a ThemeItem with its package, label and install time.
 */
package com.garleria.widget.mul_store.c;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.garleria.widget.mul_store.data.ThemeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperUtilsTest {

    /**
     * Installs a fake package through the shadow package manager; the label and metadata sit on
     * its ApplicationInfo, and every package gets install time 1234.
     */
    private static void install(Context context, String pkg, String label, boolean wallpaper) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = 1234;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("IS_BJF_LWP", wallpaper);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void findsTheInstalledLiveWallpapersOfThisMaker() {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.garleria.wp.aurora", "Aurora", true);
        // Its flag is set to false, so it must be left out.
        install(context, "com.other.app", "Other", false);
        List<ThemeItem> found = WallpaperUtils.findLiveWallpapers(context);
        assertEquals(1, found.size());
        assertEquals("com.garleria.wp.aurora", found.get(0).getRealPackageName());
        assertEquals("Aurora", found.get(0).getName());
        // Installed at 1234: later than 1233, earlier than 1235, level with 1234.
        assertEquals(-1, found.get(0).compareByTimestamp(withTimestamp(1233)));
        assertEquals(1, found.get(0).compareByTimestamp(withTimestamp(1235)));
        assertEquals(0, found.get(0).compareByTimestamp(withTimestamp(1234)));
    }

    /**
     * A bare ThemeItem that carries only a timestamp, used as the other side of a comparison.
     */
    private static ThemeItem withTimestamp(long timestamp) {
        ThemeItem item = new ThemeItem();
        item.setTimestamp(timestamp);
        return item;
    }
}
