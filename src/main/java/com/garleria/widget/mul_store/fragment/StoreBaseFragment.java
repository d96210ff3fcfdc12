/*
 * Loads one theme list for storeType into a grid RecyclerView, showing a spinner while it loads
 * and an error layout when offline. The first load starts from onCreateView or from
 * setUserVisibleHint, whichever runs when the page is both visible and ready; needsInit makes sure
 * only one of them starts it. refreshData checks the network and then either calls showLoading,
 * which calls fetchWallpapers, or inflates the error stub with a retry button. The fetch callbacks
 * post onto the handler, drop already-installed packages and fill the adapter. After a non-empty
 * load, pendingRefresh makes later resumes and visibility hints call onContextReady.
 */
package com.garleria.widget.mul_store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleria.dreamstore.R;
import com.garleria.dreamutils.NetworkUtils;
import com.garleria.dreamutils.loadview.MKLoader;
import com.garleria.widget.mul_store.adapter.BaseStoreAdapter;
import com.garleria.widget.mul_store.adapter.GridStoreAdapter;
import com.garleria.widget.mul_store.adapter.ListStoreAdapter;
import com.garleria.widget.mul_store.c.WallpaperUtils;
import com.garleria.widget.mul_store.data.ThemeApi;
import com.garleria.widget.mul_store.data.ThemeCallback;
import com.garleria.widget.mul_store.data.ThemeItem;
import com.garleria.widget.mul_store.data.ThemeSource;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Base store page that shows one theme list for storeType in a grid. The list loads lazily, the
 * first time the page is visible once its view exists.
 */
public abstract class StoreBaseFragment extends Fragment {
    /**
     * Read by initViews to pick the column count and adapter class, and by fetchWallpapers to
     * build the request URL.
     */
    protected int storeType;
    public BaseStoreAdapter adapter;
    private ArrayList<ThemeItem> dataList;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the fragment; the
     * fetch callbacks go through it before touching views.
     */
    private Handler handler = new Handler();

    /**
     * Null until onAttach; setUserVisibleHint uses that to ignore hints that arrive before the
     * fragment is attached.
     */
    private Context hostContext;

    /**
     * Cached so that a later onCreateView returns the same view tree instead of inflating and
     * loading again.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private MKLoader loader;
    private TextView errorText;
    private ViewStub errorStub;
    private LinearLayout netWorkLayout;
    private LinearLayout netStateLayout;
    private AnimationSet retryAnimation;

    /**
     * Fragment滑动时停止加载图片
     */
    private boolean scrollEnabled = true;
    /**
     * Set once a response has produced a non-empty theme list; from then on onResume and visible
     * hints call onContextReady.
     */
    private boolean pendingRefresh;
    /**
     * Set when the parsed response held at least one theme, even if all of them were then removed
     * as installed; while it is true, showLoading does not fetch again.
     */
    private boolean dataLoaded;
    private boolean userVisible;
    /**
     * Stays true until the first refreshData call, from either onCreateView or setUserVisibleHint.
     */
    private boolean needsInit = true;

    private long loadStartTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates and sets up; later calls reuse rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_child_locker, null);
            initAdapter();
            initViews(rootView);
            // A pager makes its first page visible before attaching it, so that hint starts the
            // first load here.
            if (userVisible && needsInit) {
                refreshData();
                needsInit = false;
            }
        }
        // Turned back on each time the view is handed out, because onDestroy clears it.
        scrollEnabled = true;
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;

        // A hint that arrives before onAttach only records visibility; onCreateView then starts
        // the first load.
        if (isVisibleToUser && hostContext != null) {
            // needsInit keeps the first load from running twice if onCreateView has already
            // started it.
            if (needsInit) {
                refreshData();
                needsInit = false;
            }
            if (pendingRefresh) {
                onContextReady(hostContext);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.hostContext = activity;
    }

    public abstract void initAdapter();

    private void initViews(View contentView) {
        // When the fragment is not added, the views and adapter stay unset.
        if (!isAdded()) {
            return;
        }

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        loader = (MKLoader) contentView.findViewById(R.id.progress_loading);
        errorText = (TextView) contentView.findViewById(R.id.load_error_text);

        //创建RecyclerView布局管理器并设置给RecyclerView控件
        int spanCount = 3;
        // storeType 2 gets two columns; every other value, including 1, gets three.
        if (storeType == 1) {
            spanCount = 3;
        } else if (storeType == 2) {
            spanCount = 2;
        }

        //初始化RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(hostContext, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        //创建列表的adapter
        if (storeType == 1) {
            adapter = new ListStoreAdapter(hostContext, dataList, storeType, recyclerView);
        } else {
            adapter = new GridStoreAdapter(hostContext, dataList, storeType, recyclerView);
        }
        dataList = new ArrayList<>();

        recyclerView.setAdapter(adapter);

        // Glide requests pause while the list is dragged or flinging and resume once it is idle,
        // so images load only for the rows where the list comes to rest.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once onDestroy has cleared the flag, scroll events no longer reach Glide.
                if (!scrollEnabled) return;

                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    //停止加载图片
                    Glide.with(StoreBaseFragment.this).pauseRequests();
                } else {
                    //继续图片的加载
                    Glide.with(StoreBaseFragment.this).resumeRequests();
                }
            }
        });

        // Only looked up here; it is inflated in showNetworkError.
        errorStub = (ViewStub) rootView.findViewById(R.id.layout_net_exception_stub);
    }

    private void refreshData() {
        // With a connection the spinner shows and the fetch starts; without one the error layout
        // replaces it.
        if (NetworkUtils.isNetworkAvailable(hostContext)) {
            showLoading();
        } else {
            showNetworkError();
        }
    }

    //网络异常
    private void showNetworkError() {
        try {
            // A ViewStub can be inflated only once, so a second network error throws here. The
            // catch then leaves the layout from the first inflation in place.
            errorStub.inflate();

            if (loader != null && loader.getVisibility() != View.GONE) {
                loader.setVisibility(View.GONE);
            }

            // Looked up through rootView because the inflated layout has replaced the stub.
            netWorkLayout = (LinearLayout) rootView.findViewById(R.id.layout_net_work);
            netStateLayout = (LinearLayout) rootView.findViewById(R.id.layout_net_work_state);

            Button btnRetry = (Button) rootView.findViewById(R.id.btn_retry);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry button checks the network again; while still offline it shakes the
                    // status area instead of loading.
                    if (NetworkUtils.isNetworkAvailable(hostContext)) {
                        showLoading();
                    } else {
                        // Built on the first offline retry and reused after that.
                        if (null == retryAnimation) {
                            retryAnimation = createRetryAnimation();
                        }
                        netStateLayout.startAnimation(retryAnimation);

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        // A fetch starts only until a response has loaded; later calls only switch the views.
        if (!dataLoaded) {
            if (loader != null) {
                loader.setVisibility(View.VISIBLE);
            }
            fetchWallpapers();
        }

        // The error layout is hidden whether or not a fetch started.
        if (null != netWorkLayout) {
            netWorkLayout.setVisibility(View.GONE);
        }

        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }
    }

    // 创建重试动画
    private AnimationSet createRetryAnimation() {
        // Rocks between -3 and 3 degrees around the view's centre; with REVERSE and 3 repeats it
        // plays 4 passes of 200 ms, 800 ms in all.
        Animation rotateAnimation = new RotateAnimation(-3f, 3f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(200);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(3);

        // false lets each child keep its own interpolator.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rotateAnimation);

        return animationSet;
    }

    private void fetchWallpapers() {
        loadStartTime = System.currentTimeMillis();
        // Requests page 0 of the list for this storeType.
        ThemeApi.fetchText(ThemeApi.buildUrlByType(storeType, 0, hostContext), new ThemeCallback() {
            @Override
            public void onSuccess(final String json) {
                // A zero delay still moves the result onto the handler's thread before any view is
                // touched.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);

                        ThemeSource source = new ThemeSource(json, 1);
                        ArrayList<ThemeItem> themeItems = source.loadThemes(hostContext, 20, false);

                        // A missing or empty parse result shows the no-data message and leaves
                        // dataLoaded false, so a later showLoading fetches again.
                        if (themeItems == null || themeItems.size() == 0) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(R.string.no_screen_theme_data);
                        } else {
                            // 去掉已安装的主题
                            for (int i = themeItems.size() - 1; i >= 0; i--) {
                                String packageName = themeItems.get(i).getRealPackageName();
                                if (WallpaperUtils.isPackageInstalled(hostContext, packageName)) {
                                    themeItems.remove(i);
                                }
                            }

                            dataLoaded = true;

                            adapter.setData(themeItems);
                            adapter.notifyDataSetChanged();
                            // Filtering out installed packages can empty the list, which gets the
                            // same no-data message.
                            if (themeItems.size() == 0) {
                                errorText.setVisibility(View.VISIBLE);
                                errorText.setText(R.string.no_screen_theme_data);
                            } else if (themeItems.size() > 0) {
                                pendingRefresh = true;
                                onContextReady(hostContext);
                            }
                        }
                    }
                }, 0);
            }

            @Override
            public void onFailure() {
                // On failure dataLoaded stays false, so the next showLoading call fetches again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                    }
                }, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers a return to the page after a successful load while it is visible.
        if (pendingRefresh && userVisible && hostContext != null) {
            onContextReady(hostContext);
        }
    }

    private void onContextReady(Context context) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scroll listener from calling Glide once the fragment is destroyed.
        scrollEnabled = false;
    }

}
