/*
 * A Retrofit interface for the wallpaper server; each call emits one WallpaperBean and adds params
 * as extra query pairs.
 */
package com.garleria.widget.mul_store.data.network;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * For example, listKey lwp requests list/lwp relative to the base URL; fetchWallpapers takes its
 * whole path from the caller, with next naming the item the page follows.
 */
public interface WallpaperService {

    /** The first page of the list stored under listKey. */
    @GET("list/{key}")
    Observable<WallpaperBean> getWallpaperList(@Path("key") String listKey, @QueryMap Map<String, String> params);

    /** The page of the list at url that follows the item with id nextPageId. */
    @GET
    Observable<WallpaperBean> fetchWallpapers(@Url String url, @Query("next") String nextPageId, @QueryMap Map<String, String> params);

    /** The apps offered on leaving the store, for an effect. */
    @GET("diversion")
    Observable<WallpaperBean> getDiversionData(@Query("effect") String effectName, @QueryMap Map<String, String> params);
}
