/*
 * The start of this app here. Robolectric stands in for the Android device that hosts it: this
 * starts the store server stand-in on this machine, points the app at it, launches the launcher
 * activity as a device would, follows into the store screen and prints what that screen shows.
 *
 *   mvn -q test-compile exec:exec [-Ddata=DATA_DIR]
 */
package host;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garleria.dreamstore.R;
import com.garleria.lwp.commonlib.activity.LwpStoreActivity;
import com.garleria.lwp.commonlib.activity.SplashActivity;
import com.garleria.widget.mul_store.adapter.WallpaperAdapter;
import com.garleria.widget.mul_store.data.network.WallpaperBean;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        run(Start.class, args);
    }

    /** Runs the host's test in start against the store server stand-in on the data folder args[0]. */
    static void run(Class<?> start, String[] args) throws Exception {
        StoreServer server = StoreServer.start(new File(args.length > 0 ? args[0] : "stubs/data"), 0, 20);
        System.setProperty("store.wallpaper.url", server.url());
        System.setProperty("store.theme.url", server.url());
        Result result = JUnitCore.runClasses(start);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // A device shows a dialog here, but Robolectric records a permission request as a started
        // intent with no component, so those intents are skipped to reach the next screen.
        while (next.getComponent() == null) {  // the permission request comes first
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Launched " + splash.getClass().getSimpleName() + ", which opened "
                + next.getComponent().getShortClassName());
        LwpStoreActivity store = Robolectric.buildActivity(LwpStoreActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) store.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        System.out.println("Toolbar: " + ((TextView) store.findViewById(R.id.tv_title)).getText());
        ViewGroup tabs = (ViewGroup) store.findViewById(R.id.ntb_horizontal);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + ((TextView) tabs.getChildAt(i)).getText());
        }
        System.out.println("Online wallpapers:");
        // The adapter keeps its items to itself; the host reads them to print the screen.
        java.lang.reflect.Field items = WallpaperAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        for (WallpaperBean.ItemData item : (List<WallpaperBean.ItemData>) items.get(findAdapter(store))) {
            if (item != null) {
                System.out.println("  " + item.name + " (" + item.package_type + ")");
            }
        }
        TextView row = (TextView) list.findViewById(R.id.text_loading);
        idleUntil(() -> !row.getText().toString().equals(store.getString(R.string.loading)));
        System.out.println("Load-more row: " + row.getText());
    }

    /** Lets the main looper run, as a device would, for up to 5 s until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Unlike a device's, Robolectric's main looper runs posted work only when idled. Each
        // round sleeps so background threads can answer, then idles 50 ms of clock; after 100
        // rounds it returns whether or not done holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static WallpaperAdapter findAdapter(LwpStoreActivity store) {
        for (android.support.v4.app.Fragment page : store.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments()) {
            if (page instanceof com.garleria.widget.mul_store.lwp.LwpFragment) {
                return ((com.garleria.widget.mul_store.lwp.LwpFragment) page).adapter;
            }
        }
        throw new IllegalStateException("no online wallpaper page");
    }
}
