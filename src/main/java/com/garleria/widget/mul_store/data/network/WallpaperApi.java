package com.garleria.widget.mul_store.data.network;

import com.garleria.dreamutils.base.BaseApplication;
import com.garleria.widget.mul_store.c.WallpaperUtils;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class WallpaperApi {
    private static OkHttpClient client;
    private static Retrofit retrofit;
    private static WallpaperService service;

    private static boolean useDebugServer = false;

    /**
     * baseUrl is fixed when the class loads, so changing useDebugServer later has no effect.
     * Retrofit requires the trailing slash. The system property store.wallpaper.url points it at
     * another server.
     */
    private static final String baseUrl = useDebugServer ?
            "http://devserver.example:13080/team/wallpaper/src/master/" :
            System.getProperty("store.wallpaper.url", "https://cdn.example/wallpaper/");

    /** Where the files named after a wallpaper's package are fetched from. */
    public static String iconBaseUrl = baseUrl + "files/";
    public static String paperBaseUrl = baseUrl + "files/";
    public static String previewBaseUrl = baseUrl + "files/";
    public static String wallpaperBaseUrl = baseUrl + "files/";
    /** The base URLs the lists answered with. */
    public static String lwpBaseUrl;
    public static String moreAppsBaseUrl;

    public static String cachedValue = "";
    public static String cachedExtraValue = "";

    //JSON 数据解析器
    private static Converter.Factory converterFactory = GsonConverterFactory.create();
    //Rxjava 适配器
    private static CallAdapter.Factory callAdapterFactory = RxJava2CallAdapterFactory.create();

    /**
     * Calling this again replaces client and retrofit, but an already created service is kept and
     * keeps using the old client.
     */
    public static void initRetrofit() {
        // Responses are cached on disk up to 100*1024*1024 = 104,857,600 bytes (100 MiB) in the
        // wallpaper cache directory.
        client = new OkHttpClient.Builder()
                .addInterceptor(new NetworkInterceptor("Network", true))
                .cache(new Cache(new File(WallpaperUtils.getCacheDir(BaseApplication.getInstance())), 100*1024*1024))
                .build();

        retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(callAdapterFactory)
                .build();
    }

    /**
     * Builds the client and service on the first call, with no locking. Every later call returns
     * the same service instance.
     */
    public static WallpaperService getService() {
        if (retrofit == null) initRetrofit();
        if (service == null) service = retrofit.create(WallpaperService.class);
        return service;
    }
}
