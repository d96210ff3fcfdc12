/*
 * Static helpers for the wallpaper store: unit conversion, scanning installed packages and local
 * folders for wallpapers, checking install and active-wallpaper state, posting choose-wallpaper
 * events, and building download URLs and file paths. Most helpers branch on
 * AppConfig.wallpaperType and AppConfig.fileExtension, so these global settings decide the remote
 * URL, the local file name and the relative path recorded for a wallpaper. getLocalWallpapers uses
 * getRelativePaperPath and getPreviewSuffix to fill each item, and findLiveWallpapers uses
 * getInstalledPackages. Package manager failures are logged and turned into empty results or false
 * rather than thrown.
 */
package com.garleria.widget.mul_store.c;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.event.ChooseWallpaperEvent;
import com.garleria.widget.mul_store.data.ThemeItem;
import com.garleria.widget.mul_store.data.network.WallpaperApi;
import com.garleria.widget.mul_store.data.network.WallpaperBean;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WallpaperUtils {

    public static int dpToPx(Context context, int dp) {
        // Adds 0.5 before truncating so the result rounds to the nearest pixel. For example,
        // density 1.5 and 3dp give 4.5 + 0.5 = 5px.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static List<PackageInfo> getInstalledPackages(Context context, int flag) {
        List<PackageInfo> packageInfos = new ArrayList<>();
        PackageManager manager = context.getPackageManager();
        // On any package manager failure the empty list created above is returned, so callers can
        // loop over the result without a null check.
        try {
            packageInfos = manager.getInstalledPackages(flag);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageInfos;
    }

    /**
     * Builds a ThemeItem for every installed app that declares the meta-data boolean IS_BJF_LWP.
     * Each item is marked free, downloaded and not default, and its timestamp is the first install
     * time, so the list can be sorted newest first.
     */
    public static ArrayList<ThemeItem> findLiveWallpapers(Context context) {
        ArrayList<ThemeItem> list = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        ApplicationInfo applicationInfo = null;
        List<PackageInfo> packageInfos = getInstalledPackages(context, 0);
        for (int i = 0; i < packageInfos.size(); i++) {
            info = packageInfos.get(i);
            String pkgName = info.packageName;
            applicationInfo = null;
            try {
                // A package that disappears between listing and lookup throws
                // NameNotFoundException. applicationInfo then stays null and the package is
                // skipped.
                applicationInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (applicationInfo != null && applicationInfo.metaData != null) {
                // Packages whose name contains the fixed livewallpaper prefix are excluded even if
                // they carry the flag.
                if (applicationInfo.metaData != null && !pkgName.contains("com.garleria.livewallpaper")) {
                    // getBoolean returns false when the key is absent, so apps without the flag
                    // are ignored.
                    if (applicationInfo.metaData.getBoolean("IS_BJF_LWP")) {
                        ThemeItem themeItem = new ThemeItem();

                        themeItem.setPackageName(info.packageName);
                        themeItem.setRealPackageName(info.packageName);
                        themeItem.setName(pm.getApplicationLabel(applicationInfo).toString());
                        themeItem.setPrice(0.0f);
                        themeItem.setDefault(false);
                        themeItem.setDownload(true);
                        themeItem.setTimestamp(info.firstInstallTime);

                        list.add(themeItem);
                    }
                }

            }
        }

        return list;
    }

    public static String getCacheDir(Context context) {
        // Fallback path, used when there is no context or when getExternalFilesDir returns null
        // because external storage is unavailable.
        String cacheDir = "/storage/emulated/0/.livepaper/cache";
        if (context == null || context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) == null) {
        } else {
            // Otherwise the cache sits under the app's external Downloads directory, ending in
            // "/.livepaper/cache".
            cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.livepaper/cache";
        }

        return cacheDir;
    }

    /**
     * Treats each subfolder of AppConfig.paperRootDir as one wallpaper. A folder counts only if it
     * holds a file ending in "." plus AppConfig.fileExtension.
     */
    public static ArrayList<WallpaperBean.ItemData> getLocalWallpapers() {
        ArrayList<WallpaperBean.ItemData> data = new ArrayList<>();
        File paperRootDirFile = new File(AppConfig.paperRootDir);
        if (paperRootDirFile.exists() && paperRootDirFile.isDirectory()) {
            File[] children = paperRootDirFile.listFiles();
            Log.e("loadData", "paperRootDirFile : " + paperRootDirFile.getAbsolutePath());
            if (children == null || children.length == 0) {
                Log.e("loadData", "data is empty ");
                return data;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    WallpaperBean.ItemData itemData = new WallpaperBean.ItemData();
                    boolean find = false;
                    for (File file : child.listFiles()) {
                        Log.e("", file.getName());
                        String path = file.getAbsolutePath();
                        // String.matches requires the whole path to fit the pattern, and the
                        // extension is inserted into the regex unescaped. With extension mp4,
                        // "/root/a/clip.mp4" matches but "clip.mp4.tmp" does not.
                        if (path.matches("(.+" + "[.]" + AppConfig.fileExtension + ")$")) {

                            // If a folder holds several matching files, each one overwrites the
                            // same itemData, so the last file listed wins.
                            itemData.localPaperPath = getRelativePaperPath(file);

                            // Looks for a preview next to the paper file with the same base name.
                            // With extension mp4, "/root/a/clip.mp4" gives "/root/a/clip.jpg"; if
                            // that file is missing, the paper path itself is used as the preview.
                            itemData.localPreviewPath = path.substring(0, path.lastIndexOf(".")) + getPreviewSuffix();
                            File previewFile = new File(itemData.localPreviewPath);
                            if (!previewFile.exists()) {
                                itemData.localPreviewPath = path;
                            }

                            Log.e("+++getLwp2", previewFile.getAbsolutePath());
                            Log.e("+++getLwp2", itemData.localPreviewPath + "   " + itemData.localPaperPath + "  " + file.getAbsolutePath());
                            find = true;
                        }
                    }
                    // Adds the folder only when a matching file was found and an equal item is not
                    // already in the list.
                    if (find && !data.contains(itemData)) {
                        data.add(itemData);
                    }
                }

            }
        }
        return data;
    }

    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }
        ApplicationInfo applicationInfo = null;
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data,
            // so such packages count as installed here.
            applicationInfo = context.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            if (applicationInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    public static boolean isLiveWallpaperActive(Context context, String packageName) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // getWallpaperInfo returns null when a static image wallpaper is set, which leads to
            // false.
            WallpaperInfo info = wallpaperManager.getWallpaperInfo();
            if (info != null) {
                String actPkg = info.getPackageName();
                // Returns false when either name is empty, so an empty packageName never matches.
                if (!TextUtils.isEmpty(actPkg) && !TextUtils.isEmpty(packageName)) {
                    return actPkg.equals(packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void postChooseWallpaperEvent(Fragment fragment) {
        // Posts on the default EventBus; whichever subscriber handles ChooseWallpaperEvent acts on
        // the given fragment.
        EventBus.getDefault().post(new ChooseWallpaperEvent(fragment, AppConfig.chooseWallpaperAction));
    }

    public static void postChooseWallpaperEvent(Fragment fragment, String theme) {
        EventBus.getDefault().post(new ChooseWallpaperEvent(fragment, AppConfig.chooseWallpaperAction, theme));
    }

    public static String buildDownloadUrl(WallpaperBean.ItemData item, int widthType) {
        String downloadLink = "";
        // widthType 2 asks for the PNG preview, previewBaseUrl plus package_name plus ".png",
        // whatever wallpaperType is.
        if (widthType == 2) {
            downloadLink = WallpaperApi.previewBaseUrl + item.package_name + ".png";
            return downloadLink;
        }

        // Type 3 fetches a JPG and every other type a WebP, both named package_name.package_type.
        // For example, name "n" and type "t" give "n.t.webp".
        switch (AppConfig.wallpaperType) {
            case 3:
                downloadLink = WallpaperApi.wallpaperBaseUrl + item.package_name + "." + item.package_type + ".jpg";
                break;
            case 8:
            case 9:
            default:
                downloadLink = WallpaperApi.wallpaperBaseUrl + item.package_name + "." + item.package_type + ".webp";
        }

        return downloadLink;
    }

    public static String buildLocalFilePath(String basePath, WallpaperBean.ItemData item) {
        // WebP under basePath is the default name; type 3 replaces it with a JPG name.
        String filePath = basePath + "/" + item.package_name + ".webp";
        switch (AppConfig.wallpaperType) {
            case 3:
                filePath = basePath + "/" + item.package_name + ".jpg";
                break;
            case 8:
            case 9:
                // With extension "xlive", the extension is joined to the name without a dot, so
                // base "/d" and name "n" give "/d/nxlive.webp". Any other extension gives
                // "/d/n.webp".
                filePath = AppConfig.fileExtension.equals("xlive")
                        ? basePath + "/" + item.package_name + AppConfig.fileExtension + ".webp"
                        : basePath + "/" + item.package_name + ".webp";
                break;
            default:
        }

        return filePath;
    }

    /**
     * 预览图格式
     */
    public static String getPreviewSuffix() {

        String previewSuffix = "";
        // Only mp4 wallpapers use a JPG preview; png and every other extension get WebP.
        if ("png".equals(AppConfig.fileExtension)) {
            previewSuffix = ".webp";
        } else if ("mp4".equals(AppConfig.fileExtension)) {
            previewSuffix = ".jpg";
        } else {
            previewSuffix = ".webp";
        }

        return previewSuffix;
    }

    public static String getRelativeFilePath(File file) {
        String filePath = "";
        // Type 3 keeps the absolute path, and types 8, 9 and 11 keep the parent folder plus the
        // file name. For example, "/root/abc/x.mp4" becomes "abc/x.mp4"; any other type returns an
        // empty string.
        switch (AppConfig.wallpaperType) {
            case 3:
                filePath = file.getAbsolutePath();
                break;
            case 8:
            case 9:
            case 11:
                filePath = file.getParentFile().getName() + "/" + file.getName();
                break;
            default:
                break;
        }
        return filePath;
    }

    public static String getRelativePaperPath(File file) {
        String filePath = "";
        // Uses the same mapping as getRelativeFilePath; this is the form stored in localPaperPath
        // by getLocalWallpapers.
        switch (AppConfig.wallpaperType) {
            case 3:
                filePath = file.getAbsolutePath();
                break;
            case 8:
            case 9:
                filePath = file.getParentFile().getName() + "/" + file.getName();
                break;
            case 11:
                filePath = file.getParentFile().getName() + "/" + file.getName();
        }
        return filePath;
    }


}
