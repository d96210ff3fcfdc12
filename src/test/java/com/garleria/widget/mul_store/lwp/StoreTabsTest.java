/*
 * Drives the live-wallpaper store through Robolectric and the StoreHarness server. It covers
 * paging of the online and more-apps tabs, error and retry handling, downloading and applying a
 * wallpaper, the my-wallpapers list, the album pick and the apply dialog. Results come from
 * several places: the load-more row's text, the tabs' private lists read through reflection, files
 * under a temporary storage root, started intents, and the ChooseWallpaperEvent paths that
 * onChosen collects once a test registers this instance with EventBus. Some tests point AppConfig
 * statics at paths the server answers with 404, and restoreConfig puts them back after every test.
 */
package com.garleria.widget.mul_store.lwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garleria.StoreHarness;
import com.garleria.dreamstore.R;
import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.LwpSettings;
import com.garleria.dreamutils.WallpaperUtils;
import com.garleria.dreamutils.event.ChooseWallpaperEvent;
import com.garleria.lwp.commonlib.activity.LwpStoreActivity;
import com.garleria.widget.mul_store.activity.DownloadActivity;
import com.garleria.widget.mul_store.adapter.WallpaperAdapter;
import com.garleria.widget.mul_store.data.network.WallpaperBean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.garleria.StoreHarness.idleUntil;
import static com.garleria.StoreHarness.openStore;
import static com.garleria.StoreHarness.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTabsTest {
    /**
     * Paths of the ChooseWallpaperEvents seen, in order. It stays empty unless the test registered
     * this instance, and it may hold null, as the apply-dialog test shows.
     */
    private final List<String> chosen = new ArrayList<>();

    @Subscribe
    public void onChosen(ChooseWallpaperEvent event) {
        chosen.add(event.paperPath);
    }

    @After
    public void restoreConfig() {
        // These statics outlive a test, so values set to force a 404 would leak into the next test
        // without this reset.
        AppConfig.moreAppsListKey = "moreapps";
        AppConfig.LIST_URL = "list";
    }

    /**
     * False while the row is not there yet, so idleUntil keeps waiting instead of failing on a
     * null view.
     */
    private static boolean rowSays(Fragment tab, String text) {
        View row = tab.getView().findViewById(R.id.text_loading);
        return row != null && text.equals(((TextView) row).getText().toString());
    }

    @SuppressWarnings("unchecked")
    private static List<String> packages(Object adapter) throws Exception {
        // The lists are private: MyLWPFragment keeps its list in wallpapers and the adapters keep
        // theirs in items. A fragment entry gives its localPaperPath, an adapter entry its
        // package_name, and a null entry stays null. So [clock, aurora, ocean, null] means three
        // items plus the slot of the load-more row.
        Field field = adapter.getClass().getDeclaredField(adapter instanceof MyLWPFragment ? "wallpapers" : "items");
        field.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (WallpaperBean.ItemData item : (List<WallpaperBean.ItemData>) field.get(adapter)) {
            names.add(item == null ? null : adapter instanceof MyLWPFragment ? item.localPaperPath : item.package_name);
        }
        return names;
    }

    /**
     * A layout 4000 pixels high lets every position of these short lists bind a holder; a position
     * left unbound gives a null holder and a NullPointerException here.
     */
    private static View cell(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void onlineWallpapersShowAndPageUntilAnEmptyPage() throws Exception {
        LwpStoreActivity store = openStore();
        LwpFragment online = page(store, LwpFragment.class);
        RecyclerView list = (RecyclerView) online.getView().findViewById(R.id.recycler_view);
        // The row reads No more only after the empty third page, so all pages are in by then.
        idleUntil(() -> rowSays(online, "No more"));
        // Two a page: the third came with the second page, and the third page was empty.
        assertEquals(Arrays.asList("com.garleria.app.clock", "com.garleria.wp.aurora", "com.garleria.wp.ocean", null),
                packages(online.adapter));
        // Position 1 is aurora; its image view has a drawable set.
        assertNotNull(((android.widget.ImageView) cell(list, 1).findViewById(R.id.img_widget)).getDrawable());

        // The load-more row bound again while its page is on the way asks for that page once.
        RecyclerView again = new RecyclerView(store);
        again.setLayoutManager(new LinearLayoutManager(store));
        // A second adapter on a list of its own, seeded by hand with clock and the id of the page
        // after it, repeats the paging.
        WallpaperAdapter adapter = new WallpaperAdapter(online, null, 1, again);
        again.setAdapter(adapter);
        WallpaperBean.ItemData clock = new WallpaperBean.ItemData();
        clock.package_name = "com.garleria.app.clock";
        clock.package_type = "apk";
        adapter.addItems(Arrays.asList(clock));
        adapter.setNextPageId("lwp/com.garleria.app.clock");
        // Both binds of the last row happen before the looper idles, while the request is still
        // out; had each bind asked, aurora and ocean would appear twice in the list checked below.
        for (int i = 0; i < 2; i++) {
            adapter.notifyDataSetChanged();
            cell(again, adapter.getItemCount() - 1);
        }
        idleUntil(() -> "No more".equals(((TextView) cell(again, adapter.getItemCount() - 1)
                .findViewById(R.id.text_loading)).getText().toString()));
        assertEquals(Arrays.asList("com.garleria.app.clock", "com.garleria.wp.aurora", "com.garleria.wp.ocean", null),
                packages(adapter));
    }

    @Test
    public void aFailedPageAsksAgainWhenItsRowIsTapped() throws Exception {
        // With the list path giving 404, the first page fails and its row offers a retry.
        AppConfig.LIST_URL = "nope";  // answered with code 404
        LwpStoreActivity store = openStore();
        LwpFragment online = page(store, LwpFragment.class);
        idleUntil(() -> rowSays(online, "Load failed, tap to try again"));
        // Restored before the tap, so the retried request reaches the real list.
        AppConfig.LIST_URL = "list";
        online.getView().findViewById(R.id.text_loading).performClick();
        idleUntil(() -> rowSays(online, "No more"));
        assertEquals(Arrays.asList("com.garleria.app.clock", "com.garleria.wp.aurora", "com.garleria.wp.ocean", null),
                packages(online.adapter));
    }

    @Test
    public void aFailedRequestShowsTheErrorOnBothTabsAgainOnEachFailedRetryAndRetryLoads() throws Exception {
        StoreHarness.startServer();
        StoreHarness.stopServer();  // the next startServer serves again
        StoreHarness.resetEventBus();
        LwpStoreActivity store = Robolectric.buildActivity(LwpStoreActivity.class).setup().get();
        MoreAppsFragment more = page(store, MoreAppsFragment.class);
        // Both tabs fail on the stopped server; each wait ends when that tab's network-error
        // layout is inflated.
        idleUntil(() -> more.getView().findViewById(R.id.layout_net_work) != null);
        LwpFragment online = page(store, LwpFragment.class);
        idleUntil(() -> online.getView().findViewById(R.id.layout_net_work) != null);
        View error = online.getView().findViewById(R.id.layout_net_work);
        // The retry hides the layout at once, before its request runs, and the failed answer shows
        // it again.
        online.getView().findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        idleUntil(() -> error.getVisibility() == View.VISIBLE);

        StoreHarness.startServer();
        // With the server back, the same button loads the list and the layout stays hidden.
        online.getView().findViewById(R.id.btn_retry).performClick();
        idleUntil(() -> online.adapter.getItemCount() > 0);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void offlineShowsTheNetworkErrorAndRetryLoadsOnceOnline() throws Exception {
        // Offline from the start: the error layout is up right after openStore, with no idling.
        StoreHarness.setOnline(false);
        LwpStoreActivity store = openStore();
        LwpFragment online = page(store, LwpFragment.class);
        View error = online.getView().findViewById(R.id.layout_net_work);
        assertEquals(View.VISIBLE, error.getVisibility());
        // A retry while still offline does not hide the layout.
        online.getView().findViewById(R.id.btn_retry).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());

        StoreHarness.setOnline(true);
        online.getView().findViewById(R.id.btn_retry).performClick();
        // Once online, the retry hides the layout at once; the items come after idling.
        assertEquals(View.GONE, error.getVisibility());
        idleUntil(() -> online.adapter.getItemCount() > 0);
    }

    @Test
    public void tappingAWallpaperDownloadsUnpacksAndAppliesIt() throws Exception {
        // Downloads land under this temporary root: in wallpapers/ for the store and in custom/
        // for album picks.
        File storage = StoreHarness.useTempStorage();
        StoreHarness.bindDownloader();
        LwpStoreActivity store = openStore();
        EventBus.getDefault().register(this);
        LwpFragment online = page(store, LwpFragment.class);
        RecyclerView list = (RecyclerView) online.getView().findViewById(R.id.recycler_view);
        idleUntil(() -> online.adapter.getItemCount() > 2);

        // Position 1 is aurora. The event path is relative to wallpapers/, so aurora's config ends
        // up at
        // storage/wallpapers/com.garleria.wp.aurora/com.garleria.wp.aurora.xlive/xliveConfig, with
        // the preview webp beside the .xlive folder.
        cell(list, 1).performClick();
        String paper = "com.garleria.wp.aurora/com.garleria.wp.aurora.xlive";
        idleUntil(() -> chosen.size() == 1);
        assertEquals(paper, chosen.get(0));
        assertTrue(new File(storage, "wallpapers/com.garleria.wp.aurora/com.garleria.wp.aurora.webp").isFile());
        assertTrue(new File(storage, "wallpapers/" + paper + "/xliveConfig").isFile());
        // The unpacked config is also loaded into AppConfig.xliveConfigData.
        assertEquals("aurora", AppConfig.xliveConfigData.getString("name"));
        assertEquals(paper, WallpaperUtils.getVideoName(store));
        // The my-wallpapers tab lists the new download by its relative path.
        assertEquals(Arrays.asList(paper), packages(page(store, MyLWPFragment.class)));

        // Downloaded already: applied at once, with nothing fetched.
        cell(list, 1).performClick();
        // There is no idling between the second tap and this check, so the second event is posted
        // during the click itself.
        assertEquals(Arrays.asList(paper, paper), chosen);
    }

    @Test
    public void aPackageNameLeavingTheDownloadRootIsRefused() throws Exception {
        File storage = StoreHarness.useTempStorage();
        LwpStoreActivity store = openStore();
        LwpFragment online = page(store, LwpFragment.class);
        RecyclerView list = (RecyclerView) online.getView().findViewById(R.id.recycler_view);
        idleUntil(() -> online.adapter.getItemCount() > 2);
        // Under the wallpapers root, ../evil would resolve to storage/evil, outside that root.
        WallpaperBean.ItemData evil = new WallpaperBean.ItemData();
        evil.package_name = "../evil";
        evil.package_type = "xlive";
        online.adapter.addItems(Arrays.asList(evil));
        online.adapter.notifyDataSetChanged();
        // The added item comes after the loaded ones and before the load-more row, hence count
        // minus 2.
        cell(list, online.adapter.getItemCount() - 2).performClick();
        ShadowLooper.idleMainLooper();
        // After the looper runs, no progress layout is up and nothing was written at storage/evil.
        assertEquals(View.GONE, online.getView().findViewById(R.id.progress_loading_layout).getVisibility());
        assertFalse(new File(storage, "evil").exists());
    }

    @Test
    public void anAppEntryOpensItsPageAndLogsTheReferrer() throws Exception {
        LwpStoreActivity store = openStore();
        LwpFragment online = page(store, LwpFragment.class);
        idleUntil(() -> online.adapter.getItemCount() > 2);
        while (shadowOf(store).getNextStartedActivity() != null) ;
        cell((RecyclerView) online.getView().findViewById(R.id.recycler_view), 0).performClick();
        Intent page = shadowOf(store).getNextStartedActivity();
        while (page.getData() == null) page = shadowOf(store).getNextStartedActivity();
        assertEquals("market://details?id=com.garleria.app.clock", page.getDataString());
        // The referrer is logged as the event name followed by a map of the package name.
        assertTrue(StoreHarness.analyticsEvents().contains("click_livewallpaper_referrer {package_name=com.garleria.app.clock}"));
    }

    @Test
    public void moreAppsPagesThroughItsOwnListWithoutThisAppAndIgnoresAFailedAnswer() throws Exception {
        LwpStoreActivity store = openStore();
        MoreAppsFragment more = page(store, MoreAppsFragment.class);
        idleUntil(() -> rowSays(more, "No more"));
        // Two a page: this app left the first page, notes came with the second.
        assertEquals(Arrays.asList("com.garleria.app.clock", "com.garleria.notes", null), packages(more.adapter));

        AppConfig.moreAppsListKey = "missing";  // answered with code 404
        // A second store whose more-apps list gets a 404. Once its progress layout is hidden, the
        // adapter has no entry at all, not even a load-more row.
        MoreAppsFragment failed = page(openStore(), MoreAppsFragment.class);
        idleUntil(() -> failed.getView().findViewById(R.id.progress_loading_layout).getVisibility() == View.GONE);
        assertEquals(0, failed.adapter.getItemCount());
    }

    @Test
    public void myWallpapersListsTheDownloadedOnesAndATapAppliesOne() throws Exception {
        File storage = StoreHarness.useTempStorage();
        File paper = new File(storage, "wallpapers/com.garleria.wp.ocean/com.garleria.wp.ocean.xlive");
        // An empty directory named like the .xlive package is enough for the my-wallpapers list to
        // show it.
        assertTrue(paper.mkdirs());
        StoreHarness.resetEventBus();
        EventBus.getDefault().register(this);
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // DownloadActivity's first fragment is the my-wallpapers list, and its root view is the
        // RecyclerView tapped below.
        MyLWPFragment mine = (MyLWPFragment) screen.getSupportFragmentManager().getFragments().get(0);
        String relative = "com.garleria.wp.ocean/com.garleria.wp.ocean.xlive";
        assertEquals(Arrays.asList(relative), packages(mine));

        WallpaperBean.ItemData same = new WallpaperBean.ItemData();
        same.localPaperPath = relative;
        same.localPreviewPath = paper.getPath();
        // Selecting an item whose localPaperPath is already listed adds nothing, so the count
        // stays 1.
        mine.onItemSelected(same);
        assertEquals(1, packages(mine).size());

        cell((RecyclerView) mine.getView(), 0).performClick();
        assertEquals(Arrays.asList(relative), chosen);
    }

    @Test
    public void albumPickCopiesTheFileAndChoosesIt() throws Exception {
        File storage = StoreHarness.useTempStorage();
        LwpStoreActivity store = openStore();
        EventBus.getDefault().register(this);
        LwpFragment online = page(store, LwpFragment.class);
        while (shadowOf(store).getNextStartedActivity() != null) ;
        // The button first asks for permissions, which Robolectric records as a started intent.
        online.getView().findViewById(R.id.img_maker).performClick();
        ShadowLooper.idleMainLooper();
        // The picker waits for the answer to the permission request.
        Intent ask = shadowOf(store).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertNull(shadowOf(store).getNextStartedActivity());
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A zero-filled int array marks every asked permission as granted, since
        // PERMISSION_GRANTED is 0.
        shadowOf(store).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        // Only after the grant does the picker start, limited to PNG and JPEG.
        Intent picker = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(new HashSet<>(Arrays.asList("image/png", "image/jpeg")),
                new HashSet<>(Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))));

        File picked = File.createTempFile("IMG_1", ".jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // The result goes straight to the fragment under request code 23, as if the picker had
        // answered with the temp file's uri.
        online.onActivityResult(23, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> chosen.size() == 1);
        // The file is copied to storage/custom/ under its own name and chosen by its path relative
        // to storage.
        assertEquals("custom/" + picked.getName(), chosen.get(0));
        assertTrue(new File(storage, "custom/" + picked.getName()).isFile());
    }

    @Test
    public void applyChoicesChangeTheMarkAndOpenTheChooser() throws Exception {
        LwpStoreActivity store = openStore();
        EventBus.getDefault().register(this);
        LwpFragment online = page(store, LwpFragment.class);
        LwpSettings settings = LwpSettings.getInstance(store);
        ApplyWallpaperDialog dialog = new ApplyWallpaperDialog(store, 1);
        dialog.setOnApplyListener(online);
        dialog.show();

        // Neutral marks this app applied without posting a choice.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isApplied("com.garleria.dreamstore"));
        assertTrue(chosen.isEmpty());
        // Negative clears the applied package to an empty string and posts one choice.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", settings.getAppliedPackage());
        assertEquals(1, chosen.size());
        // Positive marks the app applied again and posts a choice whose path is null.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isApplied("com.garleria.dreamstore"));
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));
    }
}
