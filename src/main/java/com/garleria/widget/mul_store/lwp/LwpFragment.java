/*
 * Shows a two-column staggered grid of live wallpapers fetched from WallpaperApi with
 * AppConfig.lwpListKey, and lets the user pick their own image or video to turn into a wallpaper.
 * onCreateView builds the views and calls loadData the first time only. loadData either shows the
 * error view or calls requestWallpapers, whose answer fills the WallpaperAdapter or brings back
 * the error view with its retry button. The adapter reports downloads through the DownloadListener
 * methods, and the apply dialog reports through the three OnApplyListener methods, which update
 * the applied package in LwpSettings; two of them also post a choose-wallpaper event. A pick from
 * the Matisse picker comes back in onActivityResult, is copied into the custom folder on an io
 * thread, and is then posted the same way.
 */
package com.garleria.widget.mul_store.lwp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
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
import com.garleria.dreamutils.Analytics;
import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.FileUtils;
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
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnCheckedListener;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

/**
 * Acts as the click handler for its own buttons, as the adapter's download listener and as the
 * apply dialog's listener, so all of those callbacks run against this fragment's fields and
 * context.
 */
public class LwpFragment extends BaseFragment implements View.OnClickListener, WallpaperAdapter.DownloadListener,
        ApplyWallpaperDialog.OnApplyListener {

    /**
     * Called when the list first shows at least one item, when its request fails, or at once when
     * there is no network at load time.
     */
    public interface ContentReadyListener {
        void onContentReady();
    }

    /**
     * Receives the item passed to onPaperReady, after the adapter reports that its wallpaper is
     * ready.
     */
    public interface ItemSelectListener {
        void onItemSelected(WallpaperBean.ItemData item);
    }

    /**
     * Request code given to the Matisse picker and matched in onActivityResult, which tests code 3
     * first, so this value has to stay different from 3.
     */
    private static final int REQUEST_CHOOSE = 23;

    /**
     * Built in initViews, wrapped by the scale and alpha animation adapters, and filled by
     * requestWallpapers.
     */
    public WallpaperAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<WallpaperBean.ItemData> wallpapers;
    private Context context;
    private LinearLayout loadingLayout;
    private RelativeLayout mainLayout;
    private ViewStub netExceptionStub;
    /**
     * Checked by showLoading; while it is false, each call to showLoading starts a new request.
     */
    private boolean dataLoaded;
    private boolean userVisible;
    /**
     * Turned true in onCreateView and false in onDestroy; the scroll listener touches Glide and
     * the maker button only while it is true.
     */
    private boolean active = true;
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private TextView errorText;
    /**
     * Both this and netWorkLayout stay null until the error stub is first inflated, which is why
     * showLoading tests netWorkLayout for null.
     */
    private LinearLayout netWorkLayout;
    private LinearLayout netWorkStateLayout;
    /**
     * Built on the first offline retry and reused on later ones.
     */
    private AnimationSet shakeAnimation;
    private ItemSelectListener itemListener;
    private long requestTime;
    private ContentReadyListener listener;
    /**
     * Created on the first confirm click that needs it and shown again on later ones.
     */
    private ApplyWallpaperDialog applyDialog;
    private boolean applyEnabled;
    private FloatingActionButton makerButton;
    /**
     * Cached so that onCreateView inflates the layout and starts the load only once per fragment
     * instance, and returns the same tree when the view is asked for again.
     */
    private View rootView;
    /** The list request, disposed in onDestroy so that a late answer touches no view. */
    private Disposable request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        if (rootView == null) {
            // Inflated with no parent, so the container's layout params are not applied to the
            // root here.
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Later uses of context, such as the Activity cast in requestPermissions and the
        // startActivity calls, rely on this being set before onCreateView runs.
        context = activity;
    }

    private void initViews(View rootView) {
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.store_main_layout);
        mainLayout.setBackgroundResource(R.color.white);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.progress_loading_layout);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_loading);
        errorText = (TextView)rootView.findViewById(R.id.load_error_text);

        // Two columns laid out vertically; items of different heights are packed into the columns
        // instead of being aligned in rows.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        wallpapers = new ArrayList<>();
        adapter = new WallpaperAdapter(this, wallpapers, 1, recyclerView);
        adapter.setListener(this);
        // The adapter is wrapped twice: items scale in over 500 ms with an overshoot, and the
        // outer wrapper fades them in; setFirstOnly(false) replays the animation each time an item
        // is bound again while scrolling, not only on its first bind.
        AnimationAdapter scaleAdapter = new ScaleInAnimationAdapter(adapter);
        scaleAdapter.setDuration(500);
        scaleAdapter.setFirstOnly(false);
        scaleAdapter.setInterpolator(new OvershootInterpolator());
        recyclerView.setAdapter(new AlphaInAnimationAdapter(scaleAdapter));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // While the list moves, Glide image requests are paused and the maker button
                // hides; once it settles, requests resume and the button shows again, except in
                // the xlive flavor, where the button stays gone.
                if (active) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        //空闲 and refresh
                        Glide.with(LwpFragment.this).resumeRequests();
                        if(!AppConfig.flavor.equals("xlive"))
                        makerButton.show();
                    } else {
                        //不空闲
                        Glide.with(LwpFragment.this).pauseRequests();
                        if(!AppConfig.flavor.equals("xlive"))
                        makerButton.hide();
                    }
                }
            }
        });
        // The error layout waits in a ViewStub and is not built until showNetError inflates it.
        netExceptionStub = (ViewStub) rootView.findViewById(R.id.layout_net_exception_stub);
        makerButton = (FloatingActionButton)rootView.findViewById(R.id.img_maker);
        // In the xlive flavor the button is hidden here, and the scroll listener above never shows
        // it again.
        if(AppConfig.flavor.equals("xlive")){
            makerButton.setVisibility(View.GONE);
        }
        makerButton.setOnClickListener(this);
        int makerIcon;
        // App type 3 gets the video icon, matching the MP4-only picker opened in onClick; every
        // other type gets the image icon.
        switch (AppConfig.appType){
            case 3:makerIcon = R.drawable.maker_video;
                break;
            default:makerIcon = R.drawable.maker_img;
        }
        makerButton.setImageResource(makerIcon);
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
     * A ViewStub inflates only once. On a later call, inflate throws, the catch swallows it and
     * the rest of the block is skipped, so the views and retry listener found the first time stay
     * in use; callers that need the error view visible again must set netWorkLayout visible
     * themselves.
     */
    private void showNetError() {
        try {
            netExceptionStub.inflate();
            // Hides the spinner so it does not keep running beside the error view.
            if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }

            netWorkLayout = (LinearLayout) rootView.findViewById(R.id.layout_net_work);
            netWorkStateLayout = (LinearLayout) rootView.findViewById(R.id.layout_net_work_state);
            Button retryBtn = (Button) rootView.findViewById(R.id.btn_retry);
            // Retry reloads only when the network is back; otherwise the state layout shakes as
            // feedback and nothing is requested.
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
     * Called from loadData and from the retry button; it hides the error view whenever that view
     * has been inflated, whether or not a request starts.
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
     * Rocks the view between -3 and 3 degrees about its center, 200 ms per swing, reversed and
     * repeated 3 times: 4 swings and about 800 ms in all.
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
     * touch views. The last item's id becomes the adapter's next page id.
     */
    @SuppressLint("CheckResult")
    private void requestWallpapers() {
        requestTime = System.currentTimeMillis();
        request = WallpaperApi.getService()
                .getWallpaperList(AppConfig.lwpListKey, ThemeApi.buildCommonParams(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WallpaperBean>() {

                    @Override
                    public void accept(WallpaperBean wallpaperBean) throws Exception {
                        // The base URL is stored in the static WallpaperApi.lwpBaseUrl only on
                        // code 200, but the items below are added whatever the code is.
                        if (wallpaperBean.code == 200) {
                            WallpaperApi.lwpBaseUrl = wallpaperBean.baseurl;
                        }
                        loadingLayout.setVisibility(View.GONE);
                        adapter.addItems(wallpaperBean.datas);
                        // The ready listener fires only when the list has at least one item; a
                        // null or empty list calls nothing. With 20 items whose last id is 457,
                        // the adapter's next page id becomes 457.
                        if (wallpaperBean.datas != null) {
                            int size = wallpaperBean.datas.size();
                            if (size > 0) {
                                adapter.setNextPageId(wallpaperBean.datas.get(size - 1).id);
                                if (listener != null) {
                                    listener.onContentReady();
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the error view with its retry button shows, again after a
                        // failed retry, and the ready listener is called as when offline.
                        loadingLayout.setVisibility(View.GONE);
                        showNetError();
                        // Set here because after the first failure showNetError cannot reinflate
                        // the stub, and a retry through showLoading has hidden this layout.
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
        // active turns false before the request is disposed, so scroll events arriving during
        // teardown leave Glide and the button alone.
        active = false;
        if (request != null) {
            request.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With applying enabled, a package already recorded as applied gets the dialog, with this
        // fragment as its listener; otherwise the choose-wallpaper event is posted at once. With
        // applying disabled, only a toast shows.
        if (id == R.id.skin_confirm) {
            if (applyEnabled) {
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
        } else if (id == R.id.img_maker) {
            // The picker opens once the user has answered the permission request, so that it
            // can list and capture media when the answer grants that.
            requestPermissions().subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean granted) throws Exception {
                    // Runs with RxPermissions' combined answer, which is true only when all five
                    // requested permissions are granted.
                    Analytics.logEvent(context,"open_album");
                    Set<MimeType> mimeTypes = new HashSet<>();
                    boolean singleMediaType;
                    // Type 3 picks MP4 only, and types 8, 9 and 11 pick PNG and JPEG. Every other type
                    // passes an empty set. The flag given to showSingleMediaType below is true only for 8, 9 and 11.
                    switch (AppConfig.appType){
                        case 3: mimeTypes.add(MimeType.MP4);
                            singleMediaType = false;
                            break;
                        case 8:
                        case 9:
                        case 11:
                            mimeTypes.add(MimeType.PNG);
                            mimeTypes.add(MimeType.JPEG);
                            singleMediaType = true;
                            break;
                        default:
                            singleMediaType = false;
                            break;
                    }
                    // Builds the FileProvider authority for camera captures: for package a.b.c it
                    // is a.b.c.fileprovider, which has to match a provider declared for the app;
                    // the package name is also passed as the capture directory.
                    String packageName = getContext().getPackageName();

                    // maxSelectable(1) limits the result to one item, which onActivityResult
                    // relies on when it reads index 0; capture(true) adds a camera entry to the
                    // grid.
                    Matisse.from(LwpFragment.this)
                            .choose(mimeTypes,false)
                            .countable(false)
                            .showSingleMediaType(singleMediaType)
                            .maxSelectable(1)
                            .capture(true)
                            .captureStrategy(new CaptureStrategy(true,packageName+".fileprovider",packageName))
                            .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                            .restrictOrientation(1)
                            .thumbnailScale(0.85f)
                            .imageEngine(new GlideEngine())
                            .setOnSelectedListener(new OnSelectedListener() {
                                @Override
                                public void onSelected(@NonNull List<Uri> uriList, @NonNull List<String> pathList) {
                                    Log.e("onSelected", "onSelected: pathList=" + pathList);
                                }
                            })
                            .originalEnable(true)
                            .maxOriginalSize(10)
                            .autoHideToolbarOnSingleTap(true)
                            .setOnCheckedListener(new OnCheckedListener() {
                                @Override
                                public void onCheck(boolean isChecked) {
                                    Log.e("isChecked", "onCheck: isChecked=" + isChecked);
                                }
                            })
                            .forResult(REQUEST_CHOOSE);
                }
            });
        }
    }

    @Override
    public void onClearAndApply() {
        // The record is overwritten only when it names this package, so a record naming another
        // package is left as it is; the event is posted in both cases.
        if (LwpSettings.getInstance(context).getAppliedPackage().equals(context.getPackageName())) {
            LwpSettings.getInstance(context).setAppliedPackage(context,"");
        }
        WallpaperUtils.postChooseWallpaperEvent(this);
    }

    @Override
    public void onMarkApplied() {
        // Records this package without posting the choose-wallpaper event, unlike onMarkAndApply.
        LwpSettings.getInstance(context).setAppliedPackage(context,context.getPackageName());
    }

    @Override
    public void onMarkAndApply() {
        LwpSettings.getInstance(context).setAppliedPackage(context,context.getPackageName());
        WallpaperUtils.postChooseWallpaperEvent(this);
    }

    @Override
    public void onDownloadStarted() {
        // Shows the loading layout while an item downloads; onPaperReady and onDownloadFailed hide
        // it again.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPaperReady(WallpaperBean.ItemData data) {
        loadingLayout.setVisibility(View.GONE);
        // Without an item listener, the ready item goes nowhere once the loading layout is hidden.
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


    @SuppressLint("CheckResult")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Uri> selectedUris;
        // Code 3 is acted on only while this package's live wallpaper is active; returning from
        // that request without it active does nothing.
        if (requestCode == 3 && WallpaperUtils.isLiveWallpaperActive(context,context
                .getPackageName())) {
            startApplySuccess();
        }else if (requestCode == REQUEST_CHOOSE&&resultCode==Activity.RESULT_OK) {
            selectedUris = Matisse.obtainResult(data);
            List<String> pathList = Matisse.obtainPathResult(data);
            Log.e("LwpFragment",String.valueOf(Matisse.obtainOriginalState(data)));
            // The copy keeps the file name: a pick at /x/a.jpg is copied to AppConfig.storageDir +
            // "/custom/a.jpg".
            final File file = new File(pathList.get(0));
            final File target = new File(AppConfig.storageDir+"/custom/"+file.getName());
            // copy the picked file into the custom folder off the main thread
            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                    // The callback never reports cancellation, so nothing on this side stops the
                    // copy; copyFile's Boolean result is what the subscriber below receives.
                    emitter.onNext(FileUtils.copyFile(file,target,new FileUtils.CopyCallback() {
                                @Override
                                public boolean isCancelled() {
                                    return false;
                                }
            }));
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean copied) throws Exception {
                            // Only a successful copy posts the event, with target's path as
                            // WallpaperUtils.getRelativeFilePath returns it; a failed copy posts
                            // nothing.
                            if (copied){
                                WallpaperUtils.postChooseWallpaperEvent(LwpFragment.this,WallpaperUtils.getRelativeFilePath(target));
                            }
                        }
                    });
            // This log runs as soon as the copy is scheduled, before the copy finishes on the io
            // thread.
            Log.e("LwpFragment", "onActivityResult path : "+pathList.get(0)+" uri : "+selectedUris.get(0).getPath());
        }
    }

    private void startApplySuccess() {
        // FLAG_ACTIVITY_NEW_TASK is added and fromType 1 is the only extra passed to the success
        // screen.
        Intent intent = new Intent(context, ApplySuccessActivityForAd.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromType", 1);
        context.startActivity(intent);
    }

    public void setItemListener(ItemSelectListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * The cast holds because onAttach stores the Activity. The request emits the user's answer.
     */
    private Observable<Boolean> requestPermissions() {
        // A new RxPermissions is made for each click, bound to the host activity.
        return new RxPermissions((Activity) context)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA);
    }
}
