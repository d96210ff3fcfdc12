/*
 * Shows a two-column staggered grid of entries fetched from WallpaperApi with
 * AppConfig.moreAppsListKey, omitting any entry whose package_name is this app's own. onCreateView
 * builds the views and calls loadData the first time only. loadData shows the error view when
 * offline, or else calls requestWallpapers, whose answer fills the WallpaperAdapter or brings back
 * the error view with its retry button. The adapter reports downloads through the DownloadListener
 * methods, and the apply dialog reports through the OnApplyListener methods, which update the
 * applied package in LwpSettings. The maker button stays hidden and no click branch here handles
 * it.
 */
package com.garleria.widget.mul_store.lwp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garleria.dreamstore.R;
import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.LwpSettings;
import com.garleria.dreamutils.NetworkUtils;
import com.garleria.dreamutils.base.BaseFragment;
import com.garleria.widget.mul_store.activity.ApplySuccessActivityForAd;
import com.garleria.widget.mul_store.activity.DownloadActivity;
import com.garleria.widget.mul_store.adapter.WallpaperAdapter;
import com.garleria.widget.mul_store.data.ThemeApi;
import com.garleria.widget.mul_store.data.network.WallpaperApi;
import com.garleria.widget.mul_store.data.network.WallpaperBean;
import com.garleria.widget.mul_store.c.WallpaperUtils;
import com.bumptech.glide.Glide;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

/**
 * Serves as its own click handler, as the adapter's download listener and as the apply dialog's
 * listener, so all of those callbacks share this fragment's fields and context.
 */
public class MoreAppsFragment extends BaseFragment implements View.OnClickListener, WallpaperAdapter.DownloadListener,
        ApplyWallpaperDialog.OnApplyListener {

    /**
     * Called when the first non-empty response arrives, when the request fails, or at once when
     * there is no network at load time.
     */
    public interface ContentReadyListener {
        void onContentReady();
    }

    /**
     * Receives the item passed to onPaperReady once the adapter reports it ready.
     */
    public interface ItemSelectListener {
        void onItemSelected(WallpaperBean.ItemData item);
    }

    public WallpaperAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<WallpaperBean.ItemData> wallpapers;
    private Context context;
    private LinearLayout loadingLayout;
    private RelativeLayout mainLayout;
    private ViewStub netExceptionStub;
    /**
     * Tested by showLoading; while it is false, every call to showLoading sends a new request.
     */
    private boolean dataLoaded;
    private boolean userVisible;
    /**
     * Set true in onCreateView and false in onDestroy; the scroll listener pauses or resumes Glide
     * only while it is true.
     */
    private boolean active = true;
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private TextView errorText;
    /**
     * Stays null, like netWorkStateLayout, until the error stub is inflated; showLoading tests it
     * for null for that reason.
     */
    private LinearLayout netWorkLayout;
    private LinearLayout netWorkStateLayout;
    private AnimationSet shakeAnimation;
    private ItemSelectListener itemListener;
    private long requestTime;
    private ContentReadyListener listener;
    private ApplyWallpaperDialog applyDialog;
    private boolean applyEnabled;
    private FloatingActionButton makerButton;
    /**
     * Kept so the layout is inflated and the list requested once per fragment instance; later
     * onCreateView calls return this same tree.
     */
    private View rootView;
    /** The list request, disposed in onDestroy so that a late answer touches no view. */
    private Disposable request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_child_locker, null);
            initViews(rootView);
            loadData();
        }
        active = true;
        return rootView;
    }

    public void setListener(ContentReadyListener listener) {
        this.listener = listener;
    }

    public void setItemListener(ItemSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity is kept as the context for network checks, settings, toasts and starting
        // activities; onAttach runs before onCreateView, so it is set before any of these.
        context = activity;
    }

    private void initViews(View rootView) {
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.store_main_layout);
        mainLayout.setBackgroundResource(R.color.black);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.progress_loading_layout);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_loading);
        errorText = (TextView)rootView.findViewById(R.id.load_error_text);

        // Two vertical columns in which items of different heights are packed instead of aligned
        // in rows.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        wallpapers = new ArrayList<>();
        adapter = new WallpaperAdapter(this, wallpapers, 1, recyclerView);
        adapter.setListener(this);
        // Items scale in with an overshoot over 500 ms inside a fade-in wrapper;
        // setFirstOnly(false) animates every bind, not only the first.
        AnimationAdapter scaleAdapter = new ScaleInAnimationAdapter(adapter);
        scaleAdapter.setDuration(500);
        scaleAdapter.setFirstOnly(false);
        scaleAdapter.setInterpolator(new OvershootInterpolator());
        recyclerView.setAdapter(new AlphaInAnimationAdapter(scaleAdapter));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading pauses while the list moves and resumes once it settles; the maker
                // button is not touched here because it is always gone.
                if (active) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        //空闲 and refresh
                        Glide.with(MoreAppsFragment.this).resumeRequests();
                    } else {
                        //不空闲
                        Glide.with(MoreAppsFragment.this).pauseRequests();
                    }
                }
            }
        });
        // The error layout is not built until showNetError inflates this stub.
        netExceptionStub = (ViewStub) rootView.findViewById(R.id.layout_net_exception_stub);
        makerButton = (FloatingActionButton)rootView.findViewById(R.id.img_maker);
        makerButton.setVisibility(View.GONE);
    }

    /**
     * Offline, the error view is shown and the ready listener is called at once. Online, the
     * listener is called from the response or its failure.
     */
    private void loadData() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            showLoading();
        } else {
            showNetError();
            if (listener != null) {
                listener.onContentReady();
            }
        }
    }

    /**
     * The stub can be inflated only once; a later call throws inside the try, the catch swallows
     * it, and the views and listener found the first time stay in use, so callers make
     * netWorkLayout visible themselves.
     */
    private void showNetError() {
        try {
            netExceptionStub.inflate();
            if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }

            netWorkLayout = (LinearLayout) rootView.findViewById(R.id.layout_net_work);
            netWorkStateLayout = (LinearLayout) rootView.findViewById(R.id.layout_net_work_state);
            Button retryBtn = (Button) rootView.findViewById(R.id.btn_retry);
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a live network triggers a reload; offline, the state layout shakes and
                    // no request is sent.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        showLoading();
                    } else {
                        if (shakeAnimation == null) {
                            shakeAnimation = createRetryAnimation();
                        }
                        netWorkStateLayout.startAnimation(shakeAnimation);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by both loadData and the retry button; hides the error view whenever it exists, even
     * when no request starts.
     */
    private void showLoading() {
        if (!dataLoaded) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            requestWallpapers();
        }
        if (netWorkLayout != null) {
            netWorkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Four 200 ms swings between -3 and 3 degrees about the center, about 800 ms in all, since one
     * play is followed by 3 reversed repeats.
     */
    private AnimationSet createRetryAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(-3f, 3f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(200);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(3);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rotateAnimation);
        return animationSet;
    }

    /**
     * The request runs on Schedulers.io() and is delivered on the main thread, since the callbacks
     * touch views.
     */
    @SuppressLint("CheckResult")
    private void requestWallpapers() {
        requestTime = System.currentTimeMillis();
        request = WallpaperApi.getService()
                .getWallpaperList(AppConfig.moreAppsListKey, ThemeApi.buildCommonParams(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WallpaperBean>() {

                    @Override
                    public void accept(WallpaperBean wallpaperBean) throws Exception {
                        // Loading hides for any answer that arrives, but storing the base URL,
                        // adding items, moving the cursor, calling the listener and refreshing all
                        // need code 200; any other code leaves the grid unchanged and calls no
                        // listener.
                        loadingLayout.setVisibility(View.GONE);
                        if (wallpaperBean.code == 200) {
                            WallpaperApi.moreAppsBaseUrl = wallpaperBean.baseurl;
                            if (wallpaperBean.datas != null) {
                                int size = wallpaperBean.datas.size();
                                if (size > 0) {
                                    // The cursor comes from the last entry of the unfiltered list,
                                    // even when that entry is this app: for ids 5, 8 and 12, where
                                    // 12 is this app, the next page id is 12 and the adapter gets
                                    // 5 and 8.
                                    adapter.setNextPageId(wallpaperBean.datas.get(size - 1).id);
                                    // skip this app itself
                                    List<WallpaperBean.ItemData> otherApps = new ArrayList<>();
                                    for (int i = 0; i < size; i++) {
                                        WallpaperBean.ItemData item = wallpaperBean.datas.get(i);
                                        // equals on a null package_name returns false, so an entry
                                        // without one is kept.
                                        if(!context.getPackageName().equals(item.package_name)){
                                            otherApps.add(wallpaperBean.datas.get(i));
                                        }
                                    }
                                    adapter.addItems(otherApps);
                                    // Called whenever the answer had entries, even if every one
                                    // was filtered out and none was added.
                                    if (listener != null) {
                                        listener.onContentReady();
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the error view with its retry button shows, again after a
                        // failed retry, and the ready listener is called as when offline.
                        loadingLayout.setVisibility(View.GONE);
                        showNetError();
                        // Needed because a failure after the first cannot reinflate the stub, and
                        // a retry through showLoading has hidden this layout.
                        netWorkLayout.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            listener.onContentReady();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the request is disposed, so scroll events during teardown no longer reach
        // Glide.
        active = false;
        if (request != null) {
            request.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.skin_confirm) {
            if (applyEnabled) {
                // With applying enabled, a package already recorded as applied gets the lazily
                // created dialog, with this fragment as its listener; otherwise the
                // choose-wallpaper event is posted at once. With applying disabled, only a toast
                // shows.
                if (LwpSettings.getInstance(context).isApplied(context.getPackageName())) {
                    if (applyDialog == null) {
                        applyDialog = new ApplyWallpaperDialog(context, 1);
                        applyDialog.setOnApplyListener(this);
                    }
                    applyDialog.show();
                } else {
                    WallpaperUtils.postChooseWallpaperEvent(this);
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.store_apply_already_use), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.download_layout) {
            DownloadActivity.start(context);
        }
    }

    @Override
    public void onClearAndApply() {
        // Only a record naming this package is overwritten; a record for another package is kept,
        // and the event is posted either way.
        if (LwpSettings.getInstance(context).getAppliedPackage().equals(context.getPackageName())) {
            LwpSettings.getInstance(context).setAppliedPackage(context,"");
        }
        WallpaperUtils.postChooseWallpaperEvent(this);
    }

    @Override
    public void onMarkApplied() {
        // Stores this package as applied and posts nothing, unlike onMarkAndApply.
        LwpSettings.getInstance(context).setAppliedPackage(context,context.getPackageName());
    }

    @Override
    public void onMarkAndApply() {
        LwpSettings.getInstance(context).setAppliedPackage(context,context.getPackageName());
        WallpaperUtils.postChooseWallpaperEvent(this);
    }

    @Override
    public void onDownloadStarted() {
        // Shown while an item downloads; onPaperReady and onDownloadFailed hide it.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPaperReady(WallpaperBean.ItemData data) {
        loadingLayout.setVisibility(View.GONE);
        // If no item listener is set, the ready item goes nowhere once the loading layout is
        // hidden.
        if (itemListener != null) {
            itemListener.onItemSelected(data);
        }
    }

    @Override
    public void onDownloadFailed() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 leads to the success screen only while this package's live wallpaper is active;
        // any other result is ignored here.
        if (requestCode == 3 && WallpaperUtils.isLiveWallpaperActive(context, context
                .getPackageName())) {
            startApplySuccess();
        }
    }

    private void startApplySuccess() {
        // The success screen is started in a new task with fromType 1 as its only extra.
        Intent intent = new Intent(context, ApplySuccessActivityForAd.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromType", 1);
        context.startActivity(intent);
    }
}
