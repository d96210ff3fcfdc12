/*
 * Holds the parsed wallpaper list response: a status code, a message, a base URL and the wallpaper
 * items. Each item carries package, pricing, download and preview details, plus two local file
 * paths that the response fields do not fill.
 */
package com.garleria.widget.mul_store.data.network;

import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class WallpaperBean {
    public int code;
    public String msg;
    public String baseurl;

    public List<ItemData> datas;

    public static class ItemData {
        public String label;
        public String id;
        public String name;
        public String package_type;
        public String package_name;
        public String paid;
        public String download_url;
        public List<String> preview_image_urls;

        public String localPaperPath;
        public String localPreviewPath;

        /**
         * Two items are equal only when both have a non-empty preview path. If both paper files
         * exist, only their file names are compared, so /a/x.jpg and /b/x.jpg match. Otherwise the
         * full paper path strings must match.
         */
        @Override
        public boolean equals(Object o) {
            if(!(o instanceof ItemData)){
                return false;
            }

            ItemData data = (ItemData) o;

            if (TextUtils.isEmpty(localPreviewPath)) return false;
            if (TextUtils.isEmpty(data.localPreviewPath)) return false;

            File download = new File(localPaperPath);
            File cached = new File(data.localPaperPath);
            if (!download.exists() || !cached.exists()) {
                return localPaperPath.equals(data.localPaperPath);
            }

            return download.getName().equals(cached.getName());
        }
    }
}
