/*
 * Runs the live-wallpaper store screen: a toolbar, a navigation drawer with rating, share and
 * feedback entries, and a store fragment, followed by background setup. The controller is given
 * the activity's Handler, and a message with what 1 hides the loading layout and requests runtime
 * permissions; separately, reloadTask hides it once timeoutMillis has passed. Wallpaper choices
 * arrive as EventBus events on the main thread, where the chosen path is saved according to
 * AppConfig.wallpaperType before the controller is told. Back presses close the drawer, dismiss or
 * show a one-time diversion dialog loaded from the network, or else finish. Resume, pause, destroy
 * and back presses are also passed to the controller.
 */
package com.garleria.lwp.commonlib.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleria.applivelib.KeepAliveHelper;
import com.garleria.dreamutils.Analytics;
import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.PermissionUtils;
import com.garleria.dreamutils.StatusBarUtils;
import com.garleria.dreamutils.UpdateChecker;
import com.garleria.dreamutils.WallpaperUtils;
import com.garleria.dreamutils.base.BaseActivity;
import com.garleria.dreamutils.event.ChooseWallpaperEvent;
import com.garleria.dreamutils.event.LoadingEvent;
import com.garleria.lwp.commonlib.LwpController;
import com.garleria.lwp.commonlib.LwpHeartService;
import com.garleria.lwp.commonlib.R;
import com.garleria.lwp.commonlib.dialog.DiversionDialog;
import com.garleria.lwp.commonlib.wallpaper.WallpaperSetter;
import com.garleria.lwp.commonlib.commentguide.CommentGuide;
import com.garleria.widget.mul_store.activity.ApplySuccessActivityForAd;
import com.garleria.widget.mul_store.data.ThemeApi;
import com.garleria.widget.mul_store.data.network.WallpaperApi;
import com.garleria.widget.mul_store.data.network.WallpaperBean;
import com.garleria.widget.mul_store.fragment.StoreFragment;
import com.garleria.widget.mul_store.lwp.LwpFragment;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LwpStoreActivity extends BaseActivity implements View.OnClickListener, LwpFragment.ContentReadyListener {
    /**
     * Delay before reloadTask runs: 8 * 1000 = 8000 ms after initState posts it.
     */
    private final long timeoutMillis = 8 * 1000l;
    private Context context;
    private StoreFragment storeFragment;
    private WallpaperUtils wallpaperUtils;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private View headerView;
    private LinearLayout gdprLayout;
    private LinearLayout loadingLayout;
    private ImageView skinIcon;
    private TextView skinName;
    private TextView titleView;
    private long startTime;
    private long resumeTime;
    /**
     * Set in onDestroy and checked by the install receiver and requestPermissions, so callbacks
     * that arrive late do nothing once the screen is gone.
     */
    private boolean destroyed;
    private UpdateChecker appState;
    private InstallReceiver installReceiver;
    /**
     * Stays null until showDiversionDialog first runs; isDiversionShowing checks it before use.
     */
    DiversionDialog dialog;

    LwpController lwpController;

    /**
     * The Handler is created during field initialisation, so it binds to the thread that builds
     * the activity (the main thread), and handleMessage can change views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 1 are acted on; all others just go to the default handling.
            if (msg.what == 1) {
                hideLoading();
                requestPermissions();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // The controller is built before the layout is set and keeps this handler to send messages
        // back to the activity.
        lwpController = new LwpController(this, handler, AppConfig.lwpControllerKey, null, true);
        setContentView(R.layout.activity_store_layout);
        // Registration makes onEvent receive ChooseWallpaperEvent posts; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        StatusBarUtils.setColor(this, getResources().getColor(R.color.main_color));
        try {
            // Blocks the calling thread for 2000 ms before the views are looked up; if
            // interrupted, the trace is printed and setup continues.
            Thread.sleep(2000l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // initViews runs before initState, so loadingLayout is already found when the handler
        // message or reloadTask tries to hide it.
        initViews();
        initState();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs after initViews. The install receiver registered here is unregistered in finish() and
     * in onDestroy.
     * reloadTask reads the state of appState, so appState must exist before that task runs.
     */
    private void initState() {
        appState = new UpdateChecker(this);
        appState.check();
        wallpaperUtils = new WallpaperUtils(this);
        startTime = System.currentTimeMillis();
        handler.postDelayed(reloadTask, timeoutMillis);
        registerInstallReceiver();
        loadVideoInfo();
        loadDiversionData();
    }

    private void loadVideoInfo() {
        // Stores the names in static AppConfig fields, which onResume and reloadTask read again
        // later.
        AppConfig.videoName = WallpaperUtils.getVideoName(this);
        AppConfig.waterName = WallpaperUtils.getWaterName(this);
        Log.d("launch..VIDEO", AppConfig.videoName);
        Log.d("launch..WATER", AppConfig.waterName);
    }

    /**
     * Entry point that SplashActivity uses to open this screen from the given context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LwpStoreActivity.class);
        context.startActivity(intent);
    }

    private void hideLoading() {
        // Hides only a visible layout, so the handler message and reloadTask can both call this
        // without harm.
        if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnClickListener(this);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer entries are in the first header view, and their clicks are routed to onClick.
        headerView = navigationView.getHeaderView(0);

        gdprLayout = (LinearLayout) headerView.findViewById(R.id.setting_gdpr_layout);
        headerView.findViewById(R.id.setting_gdpr_layout).setOnClickListener(this);
        headerView.findViewById(R.id.rating_layout).setOnClickListener(this);
        headerView.findViewById(R.id.share_layout).setOnClickListener(this);
        headerView.findViewById(R.id.feedback_layout).setOnClickListener(this);
        headerView.findViewById(R.id.about_layout).setOnClickListener(this);
        skinIcon = (ImageView) findViewById(R.id.skin_icon);
        skinName = (TextView) findViewById(R.id.skin_name);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_open_loading_layout);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.app_name_lwp));
        skinName.setText(getString(R.string.app_name_lwp));
        setSupportActionBar(toolbar);

        // A recreated screen keeps the restored fragment instead of adding a second one. The
        // transaction is committed asynchronously, so a new fragment is attached after this
        // method returns, with its listener set.
        storeFragment = (StoreFragment) getSupportFragmentManager().findFragmentById(R.id.lwp_layout);
        if (storeFragment == null) {
            storeFragment = new StoreFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.lwp_layout, storeFragment).commit();
        }
        storeFragment.setListener(this);
        setupDrawer();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rating_layout) {
            Analytics.logEvent(context, "settings_comment");
            CommentGuide.show(LwpStoreActivity.this);
        } else if (id == R.id.share_layout) {
            Analytics.logEvent(context, "settings_share");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The shared text joins info_share, share_url and this app's package name, e.g.
            // share_url followed by the package name gives a link to this app.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.info_share) + getString(R.string.share_url) + context.getPackageName());
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.title_share)));
        } else if (id == R.id.feedback_layout) {
            Analytics.logEvent(context, "settings-feedback");
            // startActivity throws when no app handles mailto; the exception is caught and printed
            // so the screen stays open.
            try {
                Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.email));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs once, timeoutMillis after initState posts it, whether or not the handler has already
     * hidden the loading layout.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            Log.d("bjf4", "加载时间超过8s ");
            hideLoading();
            // A state of 1 reloads the stored video and water names; any other state, or a null
            // appState, goes to onSkip.
            if (appState != null && appState.getState() == 1) {
                loadVideoInfo();

            } else {
                onSkip();
            }

        }
    };

    @Override
    public void finish() {
        super.finish();
        // Finishing stops the keep-alive service as well as the install receiver. onDestroy
        // unregisters the receiver again, and that second call is absorbed by the catch in
        // unregisterInstallReceiver.
        new KeepAliveHelper(this).stopKeepAlive(this, LwpHeartService.class);
        unregisterInstallReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle step here, in onPause and in onDestroy, is forwarded to the controller.
        lwpController.onResume();
        resumeTime = System.currentTimeMillis();
        Log.d("onResume videoName", AppConfig.videoName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lwpController.onDestroy();
        destroyed = true;
        EventBus.getDefault().unregister(this);
        unregisterInstallReceiver();
    }

    private void setupDrawer() {

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawer.setDrawerListener(toggle);
        // The arrow is first tinted black; the setColor after syncState then changes it to
        // white_100, and the later call decides the shown colour.
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.black));
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white_100));
    }

    private void openApplySuccess() {
        Intent successIntent = new Intent(context, ApplySuccessActivityForAd.class);
        // Request code 4 returns to onActivityResult, where it leads to onSkip.
        successIntent.putExtra("fromType", 1);
        startActivityForResult(successIntent, 4);
    }

    private class InstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The comment guide is shown only for this exact action, and only while the activity
            // is neither finishing nor destroyed.
            if ("bjf4_app_install".equals(action) && !destroyed && !isFinishing()) {
                CommentGuide.show(LwpStoreActivity.this, "install");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lwpController.onPause();
    }

    @Override
    public void onBackPressed() {
        if (lwpController != null) {
            // The controller sees every back press before one of the branches below runs.
            lwpController.onBackPressed();
        }
        // Priority order is open drawer, visible dialog, unshown diversion, finish. With a loaded
        // item: the first back shows the dialog, the second dismisses it, and the third finishes
        // because diversionShown is now true.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isDiversionShowing()) {
            dialog.dismiss();
        } else if (diversionItem != null && !diversionShown) {
            showDiversionDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onContentReady() {
    }

    private void onSkip() {
    }

    private void registerInstallReceiver() {
        // One receiver instance is reused, and unregisterInstallReceiver unregisters that same
        // instance.
        if (installReceiver == null) {
            installReceiver = new InstallReceiver();
        }
        IntentFilter filter = new IntentFilter("bjf4_app_install");
        registerReceiver(installReceiver, filter);
    }

    private void unregisterInstallReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught here, so both finish and onDestroy can call this.
        try {
            if (installReceiver != null) {
                unregisterReceiver(installReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so the preview start and the later
     * view and dialog work need no thread switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChooseWallpaperEvent event) {
        WallpaperSetter.startPreview(event.fragment, event.pkgName);
        Analytics.logEvent(context, "preview_livewallpaer");
        // set_livewallpaer is logged only when a live wallpaper is already running right after the
        // preview is started.
        if (WallpaperSetter.isLiveWallpaperRunning(this)) {
            Analytics.logEvent(context, "set_livewallpaer");
        }
        // Only types 8, 9, 3 and 11 save a path. Type 9 saves only for the three listed effect
        // names. Type 3 also applies the wallpaper, and type 11 posts LoadingEvent(false).
        switch (AppConfig.wallpaperType) {
            case 8:
                WallpaperUtils.savePaperPathForType8(this, event.paperPath);
                break;
            case 9:
                switch (AppConfig.effectName) {
                    case "fallingstar":
                        WallpaperUtils.saveFallingStarPaperPath(this, event.paperPath);
                        break;
                    case "bat":
                        WallpaperUtils.saveBatPaperPath(this, event.paperPath);
                        break;
                    case "bubble":
                        WallpaperUtils.saveBubblePaperPath(this, event.paperPath);
                        break;
                }
                break;
            case 3:
                WallpaperUtils.savePaperPathForType3(this, event.paperPath);
                WallpaperSetter.applyWallpaper(this);
                break;
            case 11:
                WallpaperUtils.savePaperPathForType11(this, event.paperPath);
                EventBus.getDefault().post(new LoadingEvent(false));
                Log.d("LwpStoreActivity", "paperPath......" + event.paperPath);
                break;
        }
        // The controller is told after every event, including types that save nothing.
        lwpController.onWallpaperChosen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Shows the success screen if the wallpaper is now set; otherwise it goes straight to
            // onSkip.
            case WallpaperSetter.REQUEST_SET_WALLPAPER:
                if (PermissionUtils.isWallpaperSet(context)) {
                    openApplySuccess();
                } else {
                    onSkip();
                }
                break;
            case 4:
                onSkip();
                break;
        }
    }

    private void requestPermissions() {
        if (!destroyed) {
            RxPermissions rxPermissions = new RxPermissions(this);
            // The subscribe has no consumer, so the user's answers are not read here.
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA).subscribe();
        }
    }

    /**
     * The first item of the diversion response, or null until one loads. While it is null, back
     * presses never show the dialog.
     */
    private WallpaperBean.ItemData diversionItem;
    private boolean diversionShown;

    @SuppressLint("CheckResult")
    private void loadDiversionData() {
        // When the switch is off, no request is made, diversionItem stays null and back finishes
        // directly.
        if (!AppConfig.diversionEnabled) {//分流开关
            return;
        }
        WallpaperApi.getService()
                .getDiversionData(AppConfig.effectName, ThemeApi.buildCommonParams(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<WallpaperBean>() {
                            @Override
                            public void accept(WallpaperBean bean) throws Exception {
                                // A null bean, null list or empty list leaves diversionItem
                                // unchanged, so no dialog is offered.
                                if (bean != null && bean.datas != null && bean.datas.size() > 0) {
                                    diversionItem = bean.datas.get(0);
                                }
                                Log.d("LwpStoreActivity", "getDiversionData.......success");
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                // Only the cause is logged, and it may print null.
                                Log.d("LwpStoreActivity", "getDiversionData.......fail " + (e != null ? e.getCause() : ""));
                            }
                        }
                );
    }

    private boolean isDiversionShowing() {
        return diversionItem != null && dialog != null && dialog.isShowing();
    }

    private void showDiversionDialog() {
        // A new dialog is built on each call. onBackPressed calls this at most once because
        // diversionShown turns true here.
        dialog = new DiversionDialog(this, diversionItem);
        dialog.show();
        diversionShown = true;
        // The map holds a single entry, the package name of the item shown.
        Map<String, String> map = new HashMap<>(3);
        map.put("package_name", diversionItem.package_name);
        Analytics.logEvent(this, "show_diversion_exit_dialog", map);
    }
}
