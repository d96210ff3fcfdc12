/*
 * Tests ThemeSource.loadThemes on one JSON with three themes and one f_theme, for both values of
 * the constructor's second argument. With 1 it reads themes up to the count. With 0 the boolean
 * selects f_themes; otherwise the result depends on cached promos and installed packages.
 */
package com.garleria.widget.mul_store.data;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.garleria.StoreHarness;
import com.garleria.widget.mul_store.c.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeSourceTest {
    private static final String JSON = "{\"themes\":[{\"package_name\":\"a\",\"name\":\"A\"},{\"package_name\":\"b\",\"name\":\"B\"},"
            + "{\"package_name\":\"c\",\"name\":\"C\"}],\"f_themes\":[{\"package_name\":\"f\",\"name\":\"F\"}]}";
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> names(List<ThemeItem> themes) {
        List<String> names = new ArrayList<>();
        for (ThemeItem theme : themes) {
            names.add(theme.getName());
        }
        return names;
    }

    @Test
    public void readsTheThemesOrListThemesUpToTheCount() {
        // A count of 2 keeps the first two of the three themes, while 0 returns all three.
        assertEquals(Arrays.asList("A", "B"), names(new ThemeSource(JSON, 1).loadThemes(context, 2, false)));
        assertEquals(Arrays.asList("A", "B", "C"), names(new ThemeSource(JSON, 1).loadThemes(context, 0, false)));
        assertEquals(Arrays.asList("F"), names(new ThemeSource(JSON, 0).loadThemes(context, 2, true)));
        // Unparsable input gives null rather than an empty list.
        assertNull(new ThemeSource("not json", 1).loadThemes(context, 2, false));
    }

    @Test
    public void waterfallNeedsTwoCachedPromosAndSkipsInstalledThemes() throws Exception {
        StoreHarness.startServer();  // before ThemeApi reads its address
        // No promos are cached yet, so the result is null.
        assertNull(new ThemeSource(JSON, 0).loadThemes(context, 4, false));
        // Two cached entries, both empty objects, are enough to get a list.
        CacheStore.saveCachedJson(context, "[{},{}]");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "a";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // The installed package a is skipped, so a count of 4 still yields only B and C.
        assertEquals(Arrays.asList("B", "C"), names(new ThemeSource(JSON, 0).loadThemes(context, 4, false)));
    }
}
