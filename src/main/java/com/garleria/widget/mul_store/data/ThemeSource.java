/*
 * Turns store JSON into a list of ThemeItem, choosing where the array text comes from by
 * sourceType, defaultNumber and isListData. Each entry is checked against the installed packages.
 * In waterfall mode, installed entries are dropped and collection stops at defaultNumber items.
 */
package com.garleria.widget.mul_store.data;

import android.content.Context;

import com.garleria.widget.mul_store.c.CacheStore;
import com.garleria.widget.mul_store.c.WallpaperUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSource {

    /**
     * Raw response text. For sourceType 3 it is the array itself; otherwise it is an object that
     * holds the array under a key.
     */
    private String json;
    private int sourceType;

    public ThemeSource(String json, int sourceType) {
        this.json = json;
        this.sourceType = sourceType;
    }

    public ArrayList<ThemeItem> loadThemes(Context context, int defaultNumber, boolean isListData) {
        String themeObjStr = "";
        JSONArray themeArray = null;
        JSONObject object = null;
        ArrayList<ThemeItem> themeList = new ArrayList<>();
        // Waterfall mode means sourceType 0 with exactly four items requested.
        boolean isWaterfallType = sourceType == 0 && defaultNumber == 4;


        // In waterfall mode with fewer than two cache entries, the response is ignored. The array
        // text is then empty for list data, or the default string otherwise.
        if (CacheStore.getCacheSize(context) < 2 && isWaterfallType) {
            themeObjStr = isListData ? "" : ThemeApi.getDefaultString();
        } else if (sourceType == 3) {
            themeObjStr = json;
        } else {
            try {
                object = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed object or array text returns null rather than an empty list, so
                // callers must check for both.
                return null;
            }
            // List requests with sourceType 0 read "f_themes"; all other cases read "themes".
            // optString returns an empty string for a missing key.
            themeObjStr = (isListData && sourceType == 0) ? object.optString("f_themes") : object.optString("themes");
        }

        try {
            themeArray = new JSONArray(themeObjStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // A defaultNumber of 0 means take every entry. Waterfall mode scans every entry because
        // skipped ones must be replaced. Otherwise at most defaultNumber are taken, so 10 entries
        // with defaultNumber 6 give 6.
        int len = (defaultNumber == 0 || isWaterfallType || themeArray.length() < defaultNumber) ? themeArray.length() : defaultNumber;
        for (int i = 0; i < len; i++) {
            JSONObject item = themeArray.optJSONObject(i);
            ThemeItem themeItem = new ThemeItem();
            if (WallpaperUtils.isPackageInstalled(context, item.optString("package_name"))) {
                themeItem.setDownload(true);
                // Installed themes are left out of the waterfall entirely, while the other modes
                // keep them and mark them as downloaded.
                if (isWaterfallType) {
                    continue;
                }
            } else {
                themeItem.setDownload(false);
            }

            themeItem.setId(item.optInt("id"));
            themeItem.setPackageName(item.optString("package_name"));
            themeItem.setRealPackageName(item.optString("real_package_name"));
            themeItem.setName(item.optString("name"));
            themeItem.setPromotionImage(item.optString("promotion_image"));
            themeItem.setDescription(item.optString("description"));
            // For missing keys optDouble returns NaN and optInt returns 0, so absent numbers
            // arrive as NaN floats or zero.
            themeItem.setDownloads((float) item.optDouble("downloads"));
            themeItem.setFeatured(item.optInt("featured"));
            themeItem.setIsNew(item.optInt("is_new"));
            themeItem.setPrice((float) item.optDouble("paid"));
            themeItem.setProductId(item.optInt("product_id"));
            themeItem.setImgGroupName(item.optString("img_group_name"));
            themeItem.setDownloadUrl(item.optString("download_url"));
            themeItem.setRatingScore((float) item.optDouble("rating_score"));
            themeItem.setType(item.optInt("type"));

            themeList.add(themeItem);

            // Stops once defaultNumber uninstalled items have been collected, e.g. after 4 in
            // waterfall mode.
            if (isWaterfallType && themeList.size() == defaultNumber) {
                break;
            }
        }

        return themeList;
    }
}
