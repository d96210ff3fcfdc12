/*
 * Shows a RecyclerView grid of wallpaper entries that loads page by page. A null entry at the end
 * of the list stands for a load-more row, and binding that row fetches the next page. Tapping an
 * entry does one of two things. Ad and apk entries open an app page. Other entries make sure the
 * preview and package files exist under the download root: the preview is downloaded first, then
 * the package, then xlive packages are unpacked and a choose-wallpaper event is posted to the
 * fragment. loadMore and its main-thread callbacks share items, loadMoreHolder, nextPageId and two
 * paging flags. An optional DownloadListener hears about the start, a failure, and a wallpaper
 * becoming ready.
 */
package com.garleria.widget.mul_store.adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import codec.ConfigCodec;

import com.garleria.dreamstore.R;
import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.Analytics;
import com.garleria.dreamutils.ConfigLoader;
import com.garleria.dreamutils.PermissionUtils;
import com.garleria.dreamutils.UpdateChecker;
import com.garleria.dreamutils.ZipUtils;
import com.garleria.dreamutils.loadview.MKLoader;
import com.garleria.widget.mul_store.c.WallpaperUtils;
import com.garleria.widget.mul_store.data.ThemeApi;
import com.garleria.widget.mul_store.data.network.WallpaperApi;
import com.garleria.widget.mul_store.data.network.WallpaperBean;
import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Wallpaper entries in display order. A null entry marks where the load-more row sits, and
     * loadMore expects it to be the last element when it swaps in a new page.
     */
    private ArrayList<WallpaperBean.ItemData> items = new ArrayList<>();
    private Context context;
    private Fragment fragment;
    private RecyclerView recyclerView;
    private UpdateChecker updateChecker;
    /**
     * Optional. Every call site checks it for null, so downloads run the same when no listener is
     * set.
     */
    DownloadListener listener;
    /**
     * When non-null, this view is shown as an extra row at adapter position 0, and item lookups
     * shift down by one.
     */
    private View footerView;
    /**
     * Holder of the most recently created load-more row. loadMore and its callbacks write their
     * progress and messages into it, so it must exist before loadMore runs.
     */
    private LoadMoreViewHolder loadMoreHolder;
    /**
     * Cursor sent with the next page request, taken from the id of the last entry of the previous
     * page.
     */
    private String nextPageId;
    /**
     * Once an empty page sets this, it stays set, and later binds of the load-more row only show
     * the no-more text.
     */
    private boolean noMoreData = false;
    /** Set while a page request runs, so that binding the load-more row again asks for nothing. */
    private boolean loadingMore = false;
    private Handler handler = new Handler();
    private int loadRetryCount = 0;

    /**
     * Keeps the caller's list itself rather than a copy, so changes made by either side show in
     * both; a null list leaves the empty default. The context comes from the fragment's activity
     * at this point. The span lookup is installed here, so the RecyclerView needs its layout
     * manager before this runs.
     */
    public WallpaperAdapter(Fragment fragment, ArrayList<WallpaperBean.ItemData> itemList, int cols, RecyclerView recyclerView) {

        if (itemList != null) {
            this.items = itemList;
        }
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.updateChecker = new UpdateChecker(this.context);
        this.recyclerView = recyclerView;
        configureSpanSize(recyclerView);
    }

    /**
     * Appends a page and then a null entry, so the load-more row follows the new entries. A null
     * list adds neither.
     */
    public void addItems(List<WallpaperBean.ItemData> list) {
        if (list != null) {
            items.addAll(list);
            items.add(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a wallpaper cell, 1 the load-more row and 2 the extra row built from
        // footerView, matching getItemViewType.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_lwp_store, parent, false);
                return new WallpaperViewHolder(view);
            case 1:
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_more, parent, false);
                // Remembered so that loadMore can update this row's loader and text.
                loadMoreHolder = new LoadMoreViewHolder(loadingView);
                return loadMoreHolder;
            case 2:
                return new RecyclerView.ViewHolder( footerView ) {};
        }
        return null;
    }

    /**
     * The request is subscribed without a result handler, so the click that calls it carries on at
     * once and does not wait for the user's answer.
     */
    private void requestPermissions() {
        new RxPermissions(fragment.getActivity())
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA).subscribe();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof WallpaperViewHolder) {
            final WallpaperViewHolder viewHolder = (WallpaperViewHolder) holder;

            final WallpaperBean.ItemData item;

            // With the extra row at position 0, position 1 maps to items[0].
            if (footerView != null) {
                item = items.get(position - 1);
            } else {
                item = items.get(position);
            }

            final int paperType = paperTypeOf(item.package_type);

            // gpIcon shows only for type 2 entries, and jumpIcon for all others.
            viewHolder.gpIcon.setVisibility(paperType == 2 ? View.VISIBLE : View.GONE);

            viewHolder.jumpIcon.setVisibility(paperType == 2 ? View.GONE : View.VISIBLE);

            // Ad and apk entries point at a png from the icon server, others at the package itself
            // on the wallpaper server. For package_name "foo" with package_type "xlive" the URL is
            // paperBaseUrl + "foo.xlive".
            String downloadServer = paperType == 2 ? WallpaperApi.iconBaseUrl : WallpaperApi.paperBaseUrl;
            String ext = paperType == 2 ? "png" : item.package_type;
            final String downloadUrl = downloadServer + item.package_name + "." + ext;
            final String previewImgUrl = WallpaperUtils.buildDownloadUrl(item, paperType);
            Log.e("LwpRecyclerViewAdapter", "paperType : " + paperType +"   previewImgUrl : " + previewImgUrl);

            viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions();
                    // Type 2 opens an app page through PermissionUtils and logs the package name;
                    // nothing is downloaded.
                    if (paperType == 2) {
                        PermissionUtils.openAppPage(context, item.package_name, item.download_url);

                        Map<String, String> map = new HashMap<>(3);
                        map.put("package_name", item.package_name);
                        Analytics.logEvent(context, "click_livewallpaper_referrer", map);
                    } else {
                        // Both files live in a folder named after the package under the download
                        // root, with the package stored inside it as name.package_type.
                        String prefix = AppConfig.DOWNLOAD_ROOT + "/" + item.package_name;
                        String paperFilePath = prefix + "/" + item.package_name + "." + item.package_type;
                        String previewPath = WallpaperUtils.buildLocalFilePath(prefix, item);

                        File parent = new File(prefix);
                        final File paperFile = new File(paperFilePath);
                        File previewFile = new File(previewPath);

                        // package_name comes from the fetched list, so a name with path parts such
                        // as .. could resolve outside the root; in that case the tap is dropped.
                        if (!isInsideDownloadRoot(paperFile) || !isInsideDownloadRoot(previewFile)) {
                            Log.e("LwpRecyclerViewAdapter", "invalid package path : " + item.package_name);
                            return;
                        }

                        // When all three already exist, the wallpaper is applied straight away on
                        // the main thread, skipping both downloads. A false result from
                        // extractXlive, meaning no config was found, posts nothing.
                        if (parent.exists() && paperFile.exists() && previewFile.exists()) {
                            try {
                                if (extractXlive(item, paperFilePath, paperFile)) {
                                    WallpaperUtils.postChooseWallpaperEvent(fragment, WallpaperUtils.getRelativeFilePath(paperFile));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any missing piece runs the whole chain again: preview first, then
                            // package, then unpack.
                            downloadPreview(previewImgUrl, previewPath, downloadUrl, paperFilePath, item);
                        }
                    }
                }
            });
            viewHolder.bottomLayout.setBackgroundResource(R.color.main_color);

            loadPreview(viewHolder, previewImgUrl);

        } else if (holder instanceof LoadMoreViewHolder) {
            // Binding the load-more row is what triggers the next page request.
            loadMore();
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps
     * out a sibling folder that shares the prefix: with root /x/dl, the path /x/dl2/a does not
     * start with /x/dl/ and fails. An IOException counts as outside.
     */
    private boolean isInsideDownloadRoot(File file) {
        try {
            String root = new File(AppConfig.DOWNLOAD_ROOT).getCanonicalPath();
            if (!root.endsWith(File.separator)) {
                root = root + File.separator;
            }
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The same drawable serves as placeholder and error image. An exception or OutOfMemoryError
     * thrown while starting the load also falls back to it instead of reaching the caller.
     */
    private void loadPreview(WallpaperViewHolder viewHolder, String previewImgUrl) {

        try {
            Glide.with(context).load(previewImgUrl).centerCrop()
                    .placeholder(R.drawable.mul_store_load_fail).error(R.drawable.mul_store_load_fail).skipMemoryCache(false)
                    .into(viewHolder.previewImage);
        } catch (Exception ex) {
            viewHolder.previewImage.setImageResource(R.drawable.mul_store_load_fail);
            ex.printStackTrace();
        } catch (OutOfMemoryError error) {
            viewHolder.previewImage.setImageResource(R.drawable.mul_store_load_fail);
            error.printStackTrace();
        }

    }

    /**
     * Fills the item's local paths before downloading, so the item later handed to onPaperReady
     * already carries them. The package download starts only from the preview's completed
     * callback, so the two never run at once for one tap.
     */
    private void downloadPreview(String previewImgUrl, final String previewPath,
                                 final String downloadUrl, final String paperFilePath,
                                 final WallpaperBean.ItemData item) {

        item.localPreviewPath = previewPath;
        item.localPaperPath = WallpaperUtils.getRelativePaperPath(new File(paperFilePath));

        FileDownloader.getImpl()
                .create(previewImgUrl)
                .setPath(previewPath)
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void started(BaseDownloadTask task) {
                        super.started(task);
                        Log.e("LwpRecyclerViewAdapter", "downloadRes started........." + task.getUrl());
                        // onDownloadStarted fires for the preview task only; the package task
                        // reports no start to the listener.
                        if (listener != null) {
                            listener.onDownloadStarted();
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        Log.e("LwpRecyclerViewAdapter", "downloadRes completed........." + task.getUrl());
                        final File paperFile = new File(paperFilePath);
                        downloadPaper(downloadUrl, paperFile, item);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        Log.e("LwpRecyclerViewAdapter", "downloadRes error........." + task.getUrl()  + " error info : " + (e == null ? "" : e.getMessage()));
                        if (listener != null) {
                            listener.onDownloadFailed();
                        }
                    }
                }).start();
    }


    /**
     * Second step of the chain. Completion hands the downloaded file to unzipAndApply, and an
     * error reports onDownloadFailed just as the preview step does.
     */
    private void downloadPaper(final String downloadUrl, final File paperFile, final WallpaperBean.ItemData item) {

        FileDownloader.getImpl()
                .create(downloadUrl)
                .setPath(paperFile.getAbsolutePath())
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void started(BaseDownloadTask task) {
                        super.started(task);
                        Log.e("LwpRecyclerViewAdapter", "downloadPaper started........." + task.getUrl());
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        Log.e("LwpRecyclerViewAdapter", "downloadPaper completed........." + task.getUrl());
                        unzipAndApply(task, item, paperFile);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        Log.e("LwpRecyclerViewAdapter", "downloadPaper error........." + task.getUrl()  + " error info : " + (e == null ? "" : e.getMessage()));
                        if (listener != null) {
                            listener.onDownloadFailed();
                        }
                    }
                }).start();
    }

    @SuppressLint("CheckResult")
    private void unzipAndApply(final BaseDownloadTask task, final WallpaperBean.ItemData item, final File file) {
        // Unpacking runs on an io thread and the result is handled on the main thread. The source
        // emits only when extractXlive returns true and never completes, so a package without a
        // config leaves the listener with no callback. An exception goes to the error consumer,
        // which only logs.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if (extractXlive(item, task.getPath(), file)) {
                    emitter.onNext("");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String str) throws Exception {
                        if (listener != null) {
                            listener.onPaperReady(item);
                        }
                        WallpaperUtils.postChooseWallpaperEvent(fragment, WallpaperUtils.getRelativeFilePath(file));
                        Log.d("LwpRecyclerViewAdapter", "unzipAndLaunchPaperService completed........." + task.getPath());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("LwpRecyclerViewAdapter", "unzipAndLaunchPaperService error........." + task.getPath());
                    }
                });
    }

    // Unpacks an xlive package once (marked by a ".flag" file) and loads its config.
    private boolean extractXlive(WallpaperBean.ItemData item, String filePath, File dir) throws IOException {
        // Other package types need no unpacking and return true at once.
        if ("xlive".equals(item.package_type)) {
            File packageFile = new File(filePath);
            // The marker is a sibling file named after the package path plus .flag, for example
            // foo.xlive.flag next to foo.xlive, so it stays in place through the rename below.
            final File flagFile = new File(dir.getAbsolutePath() + ".flag");
            if (!flagFile.exists()) {
                File zipFile = new File(filePath + ".zip");
                // The package is renamed to .zip and unpacked into its own folder. If the rename
                // fails, nothing is unpacked, and the lookup below finds no config unless an
                // earlier run left one.
                if (packageFile.renameTo(zipFile)) {
                    ZipUtils.unzip(zipFile.getPath(), zipFile.getParent());
                }
            }
            File destDir = new File(dir.getAbsolutePath());
            File[] files = destDir.listFiles();
            File configFile = null;
            // A package that did not unpack into that folder leaves nothing to list.
            for (File file : files != null ? files : new File[0]) {
                if (file.isFile() && file.getName().equals("xliveConfig")) {
                    configFile = file;
                }
            }
            if (configFile == null) {
                return false;
            }

            // The decoded config goes next to xliveConfig as pConfig, and decoding runs only when
            // pConfig is absent.
            String configPath = configFile.getParent() + File.separator + "pConfig";
            final File pConfigFile = new File(configPath);
            if (!pConfigFile.exists()) {
                ConfigCodec.decode(configFile.getAbsolutePath(), configFile.getParent() + File.separator + "pConfig", "xlive5");
            }

            // The flag is written only after a config was found, so a package that failed to
            // unpack is tried again on the next tap.
            if (!flagFile.exists()) {
                flagFile.createNewFile();
            }

            // The loaded config goes into a shared static field, and pConfig is deleted right
            // after, so each apply decodes xliveConfig again.
            AppConfig.xliveConfigData = ConfigLoader.load(context, configPath);

            pConfigFile.delete();
        }
        return true;
    }

    @SuppressLint("CheckResult")
    private void loadMore() {
        // Runs whenever the load-more row is bound, so reaching the end of the list fetches the
        // page after nextPageId, unless that page is already being fetched.
        if (!noMoreData) {
            Log.e("LwpRecyclerViewAdapter", "loadMoreData..... nextPageId : " + nextPageId);
            // The loader and loading text are shown even while a request is already running, so a
            // rebind keeps the row in its loading state.
            loadMoreHolder.progressLoader.setVisibility(View.VISIBLE);
            loadMoreHolder.loadingText.setText(context.getResources().getString(R.string.loading));
            if (loadingMore) {
                return;
            }
            loadingMore = true;
            WallpaperApi.getService().fetchWallpapers(AppConfig.LIST_URL, nextPageId, ThemeApi.buildCommonParams(context)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<WallpaperBean>() {
                @Override
                public void accept(WallpaperBean bean) throws Exception {
                    loadingMore = false;
                    // An empty or null page ends paging for good. Otherwise the last entry's id
                    // becomes the cursor: a page ending with id "a9" makes the next request send
                    // "a9".
                    if (bean.datas == null || bean.datas.size() == 0) {
                        noMoreData = true;
                        loadMoreHolder.progressLoader.setVisibility(View.GONE);
                        loadMoreHolder.loadingText.setText(context.getResources().getString(R.string.no_more));
                    } else {
                        int dataSize = bean.datas.size();
                        setNextPageId(bean.datas.get(dataSize - 1).id);
                    }
                    // Drops the trailing null, appends the page, then adds a null back so the
                    // load-more row stays last. After an empty page the row still ends the list,
                    // now showing the no-more text.
                    items.remove(items.size() - 1);
                    if (bean.datas != null) {
                        items.addAll(bean.datas);
                    }
                    items.add(null);
                    notifyDataSetChanged();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                        loadingMore = false;
                        // On failure the row swaps the loader for the retry text. A tap on it asks
                        // for the page again, and a tap while that request runs does nothing.
                        loadMoreHolder.loadingLayout.setVisibility(View.GONE);
                        loadMoreHolder.loadingText.setText(context.getResources().getString(R.string.load_error_try_again));
                        loadMoreHolder.loadingText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadMoreHolder.loadingLayout.setVisibility(View.VISIBLE);
                                loadMore();
                                loadMoreHolder.loadingText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        --loadRetryCount;
                                    }
                                });
                            }
                        });
                }
            });
        } else {
            loadMoreHolder.progressLoader.setVisibility(View.GONE);
            loadMoreHolder.loadingText.setText(context.getResources().getString(R.string.no_more));
        }
    }

    @Override
    public int getItemCount() {
        // The null marker entries count as rows, plus one for the extra row when footerView is
        // set.
        return items != null ? items.size() + (footerView != null ? 1 : 0) : footerView != null ? 1 : 0;
    }

    private class WallpaperViewHolder extends RecyclerView.ViewHolder {

        private ImageView previewImage;
        private LinearLayout rootLayout;
        private ImageView gpIcon;
        private ImageView jumpIcon;
        private RelativeLayout bottomLayout;

        WallpaperViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.item_root_layout);
            previewImage = itemView.findViewById(R.id.img_widget);
            gpIcon = itemView.findViewById(R.id.img_icon_gp);
            jumpIcon = itemView.findViewById(R.id.img_jump);
            bottomLayout = itemView.findViewById(R.id.layout_item_bottom);
        }
    }

    private class LoadMoreViewHolder extends RecyclerView.ViewHolder  {
        public MKLoader progressLoader;
        TextView loadingText;
        LinearLayout loadingLayout;

        LoadMoreViewHolder(View itemView) {
            super(itemView);
            progressLoader = (MKLoader) itemView.findViewById(R.id.progress_loading);
            loadingText = (TextView) itemView.findViewById(R.id.text_loading);
            loadingLayout = (LinearLayout) itemView.findViewById(R.id.lly_loading);
        }
    }

    /**
     * Wallpaper cells take one span, while the load-more and extra rows take the full span count;
     * in a 3-column grid the load-more row sits alone on its line. This applies only when the
     * layout manager is a GridLayoutManager.
     */
    private void configureSpanSize(RecyclerView recyclerView) {

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {

            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (getItemViewType(position) == 0) {
                        return 1;
                    } else {
                        return gridLayoutManager.getSpanCount();
                    }
                }
            }
            );
        }
    }

    /**
     * Position 0 is type 2 when footerView is set. Otherwise the index into items is looked up: a
     * null entry or an index past the end gives type 1, and any other entry gives type 0.
     */
    @Override
    public int getItemViewType(int position) {

        if (footerView != null && position < 1) {
            return 2;
        }

        int index = position - (footerView != null ? 1 : 0);

        WallpaperBean.ItemData item = null;
        if (index < items.size()) {
            item = items.get(index);
        }
        if (item == null) {
            return 1;
        }
        return 0;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the tap-to-apply chain: the start of the preview download, a failure of either
     * download, and onPaperReady on the main thread just before the choose-wallpaper event is
     * posted.
     */
    public interface DownloadListener {

        void onDownloadStarted();

        void onPaperReady(WallpaperBean.ItemData item);

        void onDownloadFailed();
    }

    /**
     * "ad" matches in any case but "apk" only in lower case, so "AD" gives 2 and "APK" gives 1.
     * Image extensions give 3, and anything else, including null, gives 1.
     */
    private int paperTypeOf(String downloadType) {
        int type;
        if ("ad".equalsIgnoreCase(downloadType) || "apk".equals(downloadType)) {
            type = 2;
        } else if ("jpg".equals(downloadType) || "png".equals(downloadType) || "webp".equals(downloadType)) {
            type = 3;
        } else {
            type = 1;
        }
        return type;
    }

    /**
     * Public, so the caller can seed the cursor for the first loadMore request; each loaded page
     * then overwrites it.
     */
    public void setNextPageId(String pageId) {
        this.nextPageId = pageId;
    }
}
