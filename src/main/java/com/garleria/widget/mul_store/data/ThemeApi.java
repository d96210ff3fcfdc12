/*
 * Builds the theme store request URLs and common parameters and performs plain asynchronous GET
 * requests. The URL builders share storeUrl, the app version code, the locale tag and the device
 * uid, and buildUrlByType chooses between the two feeds. fetchText delivers the response body, or
 * a failure, through a ThemeCallback on its own worker thread.
 */
package com.garleria.widget.mul_store.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garleria.dreamutils.device.DeviceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ThemeApi {
    /** The theme store; the system property store.theme.url points it at another server. */
    private static final String storeUrl = System.getProperty("store.theme.url", "https://store.example:13080");

    /**
     * 异步 GET 请求
     *
     * @param link     请求地址
     * @param callback 请求结果回调
     */
    public static void fetchText(final String link, final ThemeCallback callback) {

        // Each call starts a new thread, so onSuccess and onFailure run off the main thread.
        // Callers must post any UI work back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the connect timeout is set; read and write timeouts keep OkHttp's
                    // defaults.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(15L, TimeUnit.SECONDS).build();
                    String body = client.newCall(new Request.Builder()
                            .url(link)
                            .build()).execute().body().string();
                    callback.onSuccess(body);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        }).start();
    }

    /**
     * 通用的请求参数
     * <p>
     * lang: 国家语言
     * spkg: 包名
     * uid : 用户标识
     * brand: 手机品牌
     * model: 手机型号
     * os_ver：系统版本
     * os_vcode：系统版本号
     * ftime: 当前时间
     */
    public static Map<String, String> buildCommonParams(Context context) {
        // A new map is built on each call, so ftime is always fresh: the current time in
        // milliseconds as a decimal string. os_vcode is the SDK level as a string.
        Map<String, String> params = new HashMap<>();
        params.put("lang", getLocaleTag());
        params.put("spkg", context.getPackageName());
        params.put("uid", DeviceUtils.getUid(context));
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("os_ver", Build.VERSION.RELEASE);
        params.put("os_vcode", Build.VERSION.SDK);
        params.put("ftime", System.currentTimeMillis() + "");
        return params;
    }

    /**
     * 构建瀑布流请求URL (type=30)
     */
    public static String buildWaterfallUrl(int offset, Context context) {
        // Requests the type=30 feed with the page size fixed at 20 in the path; o carries the
        // offset passed in, together with the version code, locale and uid.
        return storeUrl + "/store/product/raw/master/size/20/waterfall.json?type=30&vcode="
                + getVersionCode(context) + "&lang=" + getLocaleTag() + "&o=" + offset + "&UID=" + DeviceUtils.getUid(context);
    }

    /**
     * 构建瀑布流请求URL (type=52)
     */
    public static String buildListUrl(int offset, Context context) {
        return storeUrl + "/store/product/raw/master/size/20/waterfall.json?type=52&vcode="
                + getVersionCode(context) + "&lang=" + getLocaleTag() + "&o=" + offset + "&UID=" + DeviceUtils.getUid(context);
    }

    public static String buildUrlByType(int type, int offset, Context context) {
        // Type 2 selects the type=52 list feed; every other value falls back to the type=30
        // waterfall.
        return type == 2 ? buildListUrl(offset, context) : buildWaterfallUrl(offset, context);
    }

    /**
     * 获取当前语言和国家编码
     */
    public static String getLocaleTag() {
        // Joins language and country with an underscore, e.g. "en_US"; a locale without a country
        // gives "en_".
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    private static String getVersionCode(Context context) {
        // Stays empty if the package lookup fails, so the URL then carries "vcode=" with no value.
        String vcode = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            vcode = String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vcode;
    }

    public static String getDefaultString() {
        return "";
    }

}
