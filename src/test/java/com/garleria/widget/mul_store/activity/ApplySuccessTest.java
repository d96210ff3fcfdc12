/*
 * Robolectric tests of the apply-success screen and of how the store reaches it. The screen reads
 * promos from CacheStore, shows the first one, appends its msgId to the stored prefix and drops it
 * from the cache, so the next screen shows the next promo. With no PermissionPrefs grant recorded,
 * no promo is shown at all.
 */
package com.garleria.widget.mul_store.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.garleria.StoreHarness;
import com.garleria.dreamstore.R;
import com.garleria.dreamutils.PermissionPrefs;
import com.garleria.lwp.commonlib.activity.LwpStoreActivity;
import com.garleria.widget.mul_store.c.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplySuccessTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theStoreOpensItOnlyWhenThisAppsWallpaperIsSet() throws Exception {
        LwpStoreActivity store = StoreHarness.openStore();
        while (shadowOf(store).getNextStartedActivity() != null) ;
        // While the active wallpaper is not this app's, a RESULT_OK for request 3 starts nothing.
        shadowOf(store).callOnActivityResult(3, Activity.RESULT_OK, null);
        assertNull(shadowOf(store).getNextStartedActivity());

        StoreHarness.setLiveWallpaper("com.garleria.dreamstore");
        shadowOf(store).callOnActivityResult(3, Activity.RESULT_OK, null);
        Intent success = shadowOf(store).getNextStartedActivity();
        assertEquals(ApplySuccessActivityForAd.class.getName(), success.getComponent().getClassName());
        // The default of 0 passed here makes the check fail if the extra is missing.
        assertEquals(1, success.getIntExtra("fromType", 0));
    }

    @Test
    public void showsTheFirstCachedPromoAndRecordsIt() {
        // Records the grant; without it no promo shows, as the last test finds.
        PermissionPrefs.setGranted(context, true);
        // The prefix already holds one id, so the shown promo's entry must be appended after it.
        CacheStore.appendMsgId(context, "msgId:1,");
        CacheStore.saveCachedJson(context, "[{\"packageName\":\"p7\",\"title\":\"Seven\",\"content\":\"Try it\",\"msgId\":\"7\"},"
                + "{\"packageName\":\"p8\",\"title\":\"Eight\",\"msgId\":\"8\"}]");
        ApplySuccessActivityForAd screen = Robolectric.buildActivity(ApplySuccessActivityForAd.class).setup().get();
        assertEquals(screen.getString(R.string.store_apply_success_string), text(screen, R.id.tv_apply_state));
        assertEquals("Seven", text(screen, R.id.text_title));
        assertEquals("Try it", text(screen, R.id.text_content));
        // msgId 7 was appended after the existing id, and the two-item cache lost its first entry,
        // leaving only Eight.
        assertEquals("msgId:1,msgId:7,", CacheStore.getMsgPrefix(context));
        assertEquals(1, CacheStore.getCacheSize(context));
        assertTrue(CacheStore.getCachedJson(context).contains("Eight"));

        screen.findViewById(R.id.iv_close).performClick();
        assertTrue(screen.isFinishing());

        // The next screen shows the next promo, whose button opens that app's page.
        ApplySuccessActivityForAd next = Robolectric.buildActivity(ApplySuccessActivityForAd.class).setup().get();
        // The button opens the market page of the promo's package, p8, and finishes the screen.
        next.findViewById(R.id.bt_go_to_ad).performClick();
        assertEquals("market://details?id=p8", shadowOf(next).getNextStartedActivity().getDataString());
        assertTrue(next.isFinishing());
    }

    @Test
    public void showsNoPromoOnTheFirstRunOrWithNoneCached() {
        CacheStore.saveCachedJson(context, "[{\"title\":\"Seven\",\"msgId\":\"7\"}]");
        // Without setGranted this counts as a first run: no promo is shown although one is cached,
        // and the grant is recorded afterwards.
        ApplySuccessActivityForAd first = Robolectric.buildActivity(ApplySuccessActivityForAd.class).setup().get();
        assertEquals("", text(first, R.id.text_title));
        assertTrue(PermissionPrefs.isGranted(context));

        // An empty cache string also leaves the promo fields empty.
        CacheStore.saveCachedJson(context, "");
        ApplySuccessActivityForAd none = Robolectric.buildActivity(ApplySuccessActivityForAd.class).setup().get();
        assertEquals("", text(none, R.id.text_title));
    }
}
