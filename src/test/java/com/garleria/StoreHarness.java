/*
 * Test helpers that run one shared store server, point the app's store URLs at it, and drive
 * Robolectric's activities, main looper and shadows. The server and its port are static, so all
 * tests in a run share one instance until stopServer. openStore always starts the server and
 * clears the EventBus before it builds the store activity.
 */
package com.garleria;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.garleria.dreamutils.AppConfig;
import com.garleria.lwp.commonlib.activity.LwpStoreActivity;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the store screen would, against the store server stand-in on stubs/data. */
public final class StoreHarness {
    /**
     * Null while stopped; startServer and stopServer are both synchronized on the class.
     */
    private static StoreServer server;
    /**
     * 0 until the first start, then the port that server reported, which is passed again on every
     * restart.
     */
    private static int port;

    /** Two items a page, so that the three online wallpapers take two pages and an empty one. */
    public static synchronized void startServer() throws IOException {
        if (server == null) {
            server = StoreServer.start(new File("stubs/data"), port, 2);
            // The greedy pattern keeps only the digits between the last colon and the slash after
            // them, so a url ending in :4567/ gives 4567.
            port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/", "$1"));
            System.setProperty("store.wallpaper.url", server.url());
            System.setProperty("store.theme.url", server.url());
        }
    }

    /** Until the next startServer, which serves again at the same address. */
    public static synchronized void stopServer() {
        server.stop();
        // port is kept, so the next startServer serves at the same address.
        server = null;
    }

    /** A fresh EventBus, since activities of earlier tests stay registered on the old one. */
    public static void resetEventBus() {
        // When this static field is null, EventBus.getDefault builds a new instance.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    public static LwpStoreActivity openStore() throws IOException {
        // The server starts first so the store URL properties exist when the activity is created,
        // and the bus is reset before it so the activity registers on the fresh bus.
        startServer();
        resetEventBus();
        return Robolectric.buildActivity(LwpStoreActivity.class).setup().get();
    }

    public static <T extends Fragment> T page(LwpStoreActivity store, Class<T> type) {
        // Searches only the child fragments of the activity's first fragment and returns the first
        // one of the given type.
        for (Fragment page : store.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        throw new AssertionError("no page " + type);
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each sleeping 20 ms of real time for background threads and advancing
        // the main looper by 50 ms, so the wait is at most about 10 s real and 25 s of looper
        // time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Plays the host's part in binding FileDownloader's service. */
    public static void bindDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        Class<FileDownloadService.SeparateProcessService> type = FileDownloadService.SeparateProcessService.class;
        // Robolectric creates the service, and its binder is registered so that a bindService to
        // this component name receives it.
        FileDownloadService.SeparateProcessService service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
    }

    public static File useTempStorage() throws IOException {
        File dir = Files.createTempDirectory("store").toFile();
        AppConfig.storageDir = dir.getPath();
        AppConfig.DOWNLOAD_ROOT = AppConfig.paperRootDir = dir.getPath() + "/wallpapers";
        return dir;
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Makes the live wallpaper of pkg the active one. */
    public static void setLiveWallpaper(String pkg) throws Exception {
        java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        // allocateInstance creates the WallpaperInfo without running any constructor; the service
        // info naming pkg is then set on it by reflection.
        WallpaperInfo info = (WallpaperInfo) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(WallpaperInfo.class);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = pkg;
        ReflectionHelpers.setField(info, "mService", resolve);
        // Kept in the shadow's static field, so every WallpaperManager instance sees it.
        ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowWallpaperManager.class, "wallpaperInfo", info);
    }

    public static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            events.add(item.msg);
        }
        return events;
    }
}
