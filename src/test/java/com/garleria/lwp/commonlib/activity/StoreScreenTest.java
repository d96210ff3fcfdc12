/*
 * Robolectric tests of the live wallpaper store screen: launch through the splash, the three tabs,
 * drawer actions, back handling, the install broadcast, choosing wallpapers of each type, and how
 * downloads reach My wallpapers. Most tests enter through StoreHarness.openStore, which starts the
 * shared stub server and a fresh EventBus. Several tests change static AppConfig fields, and
 * restoreConfig puts them back after every test so that each test starts from the same values.
 */
package com.garleria.lwp.commonlib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garleria.StoreHarness;
import com.garleria.dreamstore.R;
import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.WallpaperUtils;
import com.garleria.dreamutils.event.ChooseWallpaperEvent;
import com.garleria.dreamutils.event.LoadingEvent;
import com.garleria.lwp.commonlib.LwpHeartService;
import com.garleria.lwp.commonlib.dialog.DiversionDialog;
import com.garleria.widget.mul_store.data.network.WallpaperBean;
import com.garleria.widget.mul_store.fragment.StoreFragment;
import com.garleria.widget.mul_store.lwp.LwpFragment;
import com.garleria.widget.mul_store.lwp.MoreAppsFragment;
import com.garleria.widget.mul_store.lwp.MyLWPFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garleria.StoreHarness.idleUntil;
import static com.garleria.StoreHarness.openStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreScreenTest {
    /**
     * The last LoadingEvent received while this test object is registered on the bus; only the
     * wallpaper choice test registers it.
     */
    private LoadingEvent loading;

    /**
     * Runs after every test, passed or failed, because AppConfig fields are static and would
     * otherwise carry into the next test.
     */
    @After
    public void restoreConfig() {
        AppConfig.setWallpaperOnLaunch = false;
        AppConfig.wallpaperType = 11;
        AppConfig.effectName = "default";
    }

    /**
     * Drains every intent the activity has started so far, giving the target class name when the
     * intent has a component and its action otherwise; also called only to discard earlier
     * intents.
     */
    private static List<String> startedActions(Activity activity) {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return actions;
    }

    @Test
    public void launchAsksForPermissionsAndOpensTheStoreWithItsThreeTabs() throws Exception {
        // The server is started before the splash so that the store built from its intent reads
        // the stub address.
        StoreHarness.startServer();
        // The host then refuses a receiver registered without an export flag on a target of 34.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            launchIntoTheStore();
        } finally {
            // Cleared in finally so the stricter check cannot reach other tests, even when this
            // one fails.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    private void launchIntoTheStore() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With wallpaperOnLaunch off, the splash finishes at once after queuing the permission
        // request and then the store.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LwpStoreActivity.class.getName(), next.getComponent().getClassName());

        StoreHarness.resetEventBus();
        // Built from the splash's own intent, as in a real launch, after the bus has been reset.
        LwpStoreActivity store = Robolectric.buildActivity(LwpStoreActivity.class, next).setup().get();
        assertEquals("Live Wallpapers", ((TextView) store.findViewById(R.id.tv_title)).getText().toString());
        ViewGroup tabs = (ViewGroup) store.findViewById(R.id.ntb_horizontal);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // The tab order fixes the page indexes used elsewhere, such as 2 for My wallpapers.
        assertEquals(Arrays.asList("Online", "More apps", "My wallpapers"), titles);
        // The controller's what == 1 hid the loading layout and asked for the permissions.
        assertEquals(View.GONE, store.findViewById(R.id.ll_open_loading_layout).getVisibility());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(store).getNextStartedActivity().getAction());
    }

    @Test
    public void wallpaperOnLaunchOpensTheChooserWhoseResultOpensTheStore() throws Exception {
        AppConfig.setWallpaperOnLaunch = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Discards the permission request, which comes first here just as in the plain launch.
        shadowOf(splash).getNextStartedActivity();
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
        assertFalse(splash.isFinishing());

        // Delivering RESULT_OK for the chooser is what makes the splash finish and start the
        // store.
        shadowOf(splash).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(LwpStoreActivity.class.getName(), store.getComponent().getClassName());
        // The default passed is true, so the check passes only if setSuccess is present and false.
        assertFalse(store.getBooleanExtra("setSuccess", true));
    }

    @Test
    public void drawerRatesSharesAndMailsFeedback() throws Exception {
        LwpStoreActivity store = openStore();
        // Drops the permission request started on opening, so the next started intent comes from a
        // click.
        startedActions(store);
        View header = ((NavigationView) store.findViewById(R.id.nav_view)).getHeaderView(0);

        header.findViewById(R.id.rating_layout).performClick();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.comment_guide_title), shadowOf(guide).getTitle().toString());
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work so that the button's effect, the market intent, has happened before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.garleria.dreamstore", shadowOf(store).getNextStartedActivity().getDataString());

        header.findViewById(R.id.share_layout).performClick();
        // Share starts a chooser, so the text is on the intent wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try these live wallpapers: " + store.getString(R.string.share_url) + "com.garleria.dreamstore",
                share.getStringExtra(Intent.EXTRA_TEXT));

        header.findViewById(R.id.feedback_layout).performClick();
        assertEquals("mailto:" + store.getString(R.string.email), shadowOf(store).getNextStartedActivity().getDataString());
        // With no mail app the click does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        header.findViewById(R.id.feedback_layout).performClick();
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void backClosesTheDrawerThenOffersTheDiversionOnceThenFinishes() throws Exception {
        LwpStoreActivity store = openStore();
        // Waits for the diversion data to load, because the diversion dialog below depends on it.
        idleUntil(() -> ShadowLog.getLogsForTag("LwpStoreActivity").stream()
                .anyMatch(log -> log.msg.contains("getDiversionData.......success")));
        DrawerLayout drawer = (DrawerLayout) store.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open before the first back press.
        drawer.openDrawer(GravityCompat.START, false);
        store.onBackPressed();
        idleUntil(() -> {
            drawer.computeScroll();  // steps the closing slide, as drawing would
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // The first back press only closes the drawer.
        assertFalse(store.isFinishing());

        store.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DiversionDialog && dialog.isShowing());
        // Drops the intents started so far, so the next one is the dialog button's.
        startedActions(store);
        ((DiversionDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.garleria.app.weather", shadowOf(store).getNextStartedActivity().getDataString());

        // The diversion has been offered once, so this back press finishes the store and stops
        // LwpHeartService.
        store.onBackPressed();
        assertTrue(store.isFinishing());
        assertEquals(LwpHeartService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void installBroadcastShowsTheCommentGuide() throws Exception {
        LwpStoreActivity store = openStore();
        // An app-install broadcast; receivers run on the main looper, hence the wait.
        store.sendBroadcast(new Intent("bjf4_app_install"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(store.getString(R.string.comment_guide_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Subscribe
    public void onLoading(LoadingEvent event) {
        loading = event;
    }

    @Test
    public void chosenWallpaperIsPreviewedAndSavedForItsType() throws Exception {
        LwpStoreActivity store = openStore();
        LwpFragment fragment = StoreHarness.page(store, LwpFragment.class);
        // Registered on the bus that openStore reset, so onLoading receives the LoadingEvents this
        // test triggers.
        EventBus.getDefault().register(this);
        startedActions(store);
        File image = File.createTempFile("paper", ".png");
        // A real image file is needed for type 3, whose choice ends up as the system wallpaper
        // bitmap checked below.
        Files.copy(new File("src/main/res/drawable/ic_apply.png").toPath(), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Each row holds wallpaper type, effect name and path: 3 an image, 8 water, 9 with the
        // effect bat, 11 video.
        Object[][] choices = {{3, "default", image.getPath()}, {8, "default", "water/w.xlive"},
                {9, "bat", "bat/b.xlive"}, {11, "default", "video/v.xlive"}};
        for (Object[] choice : choices) {
            AppConfig.wallpaperType = (Integer) choice[0];
            AppConfig.effectName = (String) choice[1];
            EventBus.getDefault().post(new ChooseWallpaperEvent(fragment, "", (String) choice[2]));
            // Each choice starts exactly one intent, the live wallpaper chooser.
            assertEquals(Arrays.asList(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), startedActions(store));
        }
        assertNotNull(shadowOf(WallpaperManager.getInstance(store)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("water/w.xlive", WallpaperUtils.getWaterName(store));
        // Type 9 stores its path under a key built from the effect name, here paper_path_bat.
        assertEquals("bat/b.xlive", PreferenceManager.getDefaultSharedPreferences(store).getString("paper_path_bat", null));
        assertEquals("video/v.xlive", WallpaperUtils.getVideoName(store));
        // The last loading event reported loading as finished.
        assertFalse(loading.loading);
    }

    @Test
    public void bothStoreTabsPassDownloadsToMyWallpapersAlsoInARecreatedScreen() throws Exception {
        // Temporary storage makes the on-disk wallpaper list empty, so only items handed on are
        // counted.
        StoreHarness.useTempStorage();
        StoreHarness.startServer();
        StoreHarness.resetEventBus();
        // Built through a controller rather than openStore so that it can be recreated below.
        ActivityController<LwpStoreActivity> screen = Robolectric.buildActivity(LwpStoreActivity.class).setup();
        // The More apps tab hands a downloaded item on to My wallpapers.
        StoreHarness.page(screen.get(), MoreAppsFragment.class).onPaperReady(downloaded("a"));
        assertEquals(1, listed(screen.get()));

        screen.recreate().visible();
        shadowOf(Looper.getMainLooper()).idle();
        LwpStoreActivity store = screen.get();
        // Exactly one StoreFragment after recreation, so restoring the screen did not add a second
        // one.
        long stores = store.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof StoreFragment).count();
        assertEquals(1, stores);
        // The restored tab lists what is on disk, here nothing, and then what is handed on.
        StoreHarness.page(store, LwpFragment.class).onPaperReady(downloaded("b"));
        assertEquals(1, listed(store));
    }

    /**
     * Only a path is set and no file is written, so such items drop out when the list is rebuilt
     * from disk.
     */
    private static WallpaperBean.ItemData downloaded(String name) {
        WallpaperBean.ItemData item = new WallpaperBean.ItemData();
        item.localPaperPath = name + "/" + name + ".xlive";
        return item;
    }

    /** How many wallpapers the store's My wallpapers tab lists. */
    private static int listed(LwpStoreActivity store) {
        // MyLWPFragment's view is the RecyclerView itself, so its adapter's item count is the
        // number of wallpapers listed.
        return ((RecyclerView) StoreHarness.page(store, MyLWPFragment.class).getView()).getAdapter().getItemCount();
    }

    @Test
    public void tappingATabShowsItsPageAndLogsIt() throws Exception {
        LwpStoreActivity store = openStore();
        ((ViewGroup) store.findViewById(R.id.ntb_horizontal)).getChildAt(2).performClick();
        // Child 2 is the third tab, My wallpapers, whose click selects page 2 and logs
        // tab_mypaper.
        assertEquals(2, ((ViewPager) store.findViewById(R.id.vp_store)).getCurrentItem());
        assertTrue(StoreHarness.analyticsEvents().contains("tab_mypaper"));
    }
}
