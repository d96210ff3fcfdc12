/*
 * Runs ThemeStoreFragment in a Robolectric DownloadActivity against the StoreHarness server and
 * checks each store type. Type 1 gives a ListStoreAdapter on three columns and type 2 a
 * GridStoreAdapter on two. Themes whose package is installed are left out, and an empty result, a
 * failed fetch and being offline each show their own text. The tests share the host field and
 * static harness state, so each one starts the server first.
 */
package com.garleria.widget.mul_store.fragment;

import android.content.pm.PackageInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garleria.StoreHarness;
import com.garleria.dreamstore.R;
import com.garleria.widget.mul_store.activity.DownloadActivity;
import com.garleria.widget.mul_store.adapter.GridStoreAdapter;
import com.garleria.widget.mul_store.adapter.ListStoreAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.garleria.StoreHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {
    /**
     * Set by open() or by the test itself; the tests read expected strings through it.
     */
    private DownloadActivity host;

    /**
     * Adds the page first and only then sets the visibility hint, so the view exists when the hint
     * arrives; the opposite order has its own test.
     */
    private ThemeStoreFragment open(int storeType) throws Exception {
        host = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ThemeStoreFragment page = ThemeStoreFragment.newInstance(storeType);
        // commitNow runs the transaction at once, so getView() is not null when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.setUserVisibleHint(true);
        return page;
    }

    /**
     * Registers a PackageInfo that carries only the name with the shadow package manager, which is
     * enough for the page to count that theme as installed.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static RecyclerView list(ThemeStoreFragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void listPageShowsThemesNotInstalledInThreeColumnsAndATapOpensOne() throws Exception {
        StoreHarness.startServer();
        install("com.garleria.theme.neon");
        ThemeStoreFragment page = open(1);
        // The type-1 list holds two themes, since the offline test counts two with nothing
        // installed; installing neon leaves one, Forest.
        idleUntil(() -> page.adapter.getItemCount() == 1);
        assertTrue(page.adapter instanceof ListStoreAdapter);
        assertEquals(3, ((GridLayoutManager) list(page).getLayoutManager()).getSpanCount());
        // Measuring and laying out by hand makes the list bind its holders; until then
        // findViewHolderForAdapterPosition gives null.
        list(page).measure(0, 0);
        list(page).layout(0, 0, 1000, 1000);
        View cell = list(page).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Forest", ((TextView) cell.findViewById(R.id.theme_name)).getText().toString());
        cell.performClick();
        assertEquals("market://details?id=com.garleria.theme.forest",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageMadeVisibleBeforeItIsAddedLoadsAsInAPager() throws Exception {
        StoreHarness.startServer();
        host = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ThemeStoreFragment page = ThemeStoreFragment.newInstance(2);
        page.setUserVisibleHint(true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Only the wait is checked: items arrive even though the hint came before the view
        // existed.
        idleUntil(() -> page.adapter.getItemCount() == 1);
    }

    @Test
    public void gridPageWithEveryThemeInstalledSaysThereIsNone() throws Exception {
        StoreHarness.startServer();
        install("com.garleria.theme.sunset");
        ThemeStoreFragment page = open(2);
        TextView text = (TextView) page.getView().findViewById(R.id.load_error_text);
        // With sunset installed nothing is left on the type-2 page, so the empty-data text appears
        // instead of cells.
        idleUntil(() -> text.getVisibility() == View.VISIBLE);
        assertEquals(host.getString(R.string.no_screen_theme_data), text.getText().toString());
        assertTrue(page.adapter instanceof GridStoreAdapter);
        assertEquals(2, ((GridLayoutManager) list(page).getLayoutManager()).getSpanCount());
    }

    @Test
    public void aFailedFetchShowsTheErrorText() throws Exception {
        StoreHarness.startServer();
        // Starting and then stopping leaves the server down for this test; the finally block
        // brings it back for the others.
        StoreHarness.stopServer();
        try {
            ThemeStoreFragment page = open(1);
            TextView text = (TextView) page.getView().findViewById(R.id.load_error_text);
            idleUntil(() -> text.getVisibility() == View.VISIBLE);
            assertEquals(host.getString(R.string.load_error), text.getText().toString());
        } finally {
            StoreHarness.startServer();
        }
    }

    @Test
    public void offlineShowsTheNetworkErrorAndRetryLoads() throws Exception {
        StoreHarness.startServer();
        StoreHarness.setOnline(false);
        ThemeStoreFragment page = open(1);
        // Checked without idling, so the offline layout shows as soon as the page is added.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.layout_net_work).getVisibility());
        StoreHarness.setOnline(true);
        page.getView().findViewById(R.id.btn_retry).performClick();
        idleUntil(() -> page.adapter.getItemCount() == 2);
    }
}
