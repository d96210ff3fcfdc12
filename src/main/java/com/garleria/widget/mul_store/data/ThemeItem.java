/*
 * Model for one store theme or live wallpaper, filled either from store JSON in ThemeSource or
 * from installed packages in findLiveWallpapers. Instances sort newest first by timestamp through
 * compareTo. toString prints every field except timestamp.
 */
package com.garleria.widget.mul_store.data;

import android.support.annotation.NonNull;

/**
 * 资源实体类
 */
public class ThemeItem implements Comparable {
    private int id;
    private String packageName;
    private String realPackageName;
    private String name;
    private int isNew;
    private int featured;
    private float price;
    private String downloadUrl;
    private String description;
    private float downloads;
    private int productId;
    private String promotionImage;
    private float ratingScore;
    /**
     * True when the package is installed on the device, as set by ThemeSource and
     * findLiveWallpapers.
     */
    private boolean isDownload;
    private boolean isDefault = false;
    private boolean isWidget = false;
    private int type = 20;
    private String imgGroupName;
    /**
     * Used only for ordering in compareByTimestamp; findLiveWallpapers fills it with the package's
     * first install time.
     */
    private long timestamp;

    @Override
    public int compareTo(@NonNull Object o) {
        ThemeItem other = (ThemeItem) o;
        return compareByTimestamp(other);
    }

    /**
     * Sets isWidget to true, overriding the false given in the field declaration. timestamp keeps
     * its default of 0, so items never given a time sort last.
     */
    public ThemeItem() {
        id = 0;
        packageName = null;
        realPackageName = null;
        name = null;

        isNew = 0;
        featured = 0;
        price = 0;
        downloadUrl = "";
        description = "";
        downloads = 0;
        productId = 0;
        promotionImage = "";
        ratingScore = 0;
        isDownload = false;
        isDefault = false;
        isWidget = true;
        type = 20;
        imgGroupName = "";
    }

    @Override
    public String toString() {
        return "ItemData{" +
                "id=" + id +
                ", packageName='" + packageName + '\'' +
                ", real_package_name='" + realPackageName + '\'' +
                ", name='" + name + '\'' +
                ", isNew=" + isNew +
                ", featured=" + featured +
                ", price=" + price +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", description='" + description + '\'' +
                ", downloads=" + downloads +
                ", productId=" + productId +
                ", promotionImage='" + promotionImage + '\'' +
                ", ratingScore=" + ratingScore +
                ", isDownload=" + isDownload +
                ", isDefault=" + isDefault +
                ", isWidget=" + isWidget +
                ", type=" + type +
                ", imgGroupName=" + imgGroupName +
                '}';
    }

    public void setDownload(boolean download) {
        isDownload = download;
    }

    public void setRatingScore(float ratingScore) {
        this.ratingScore = ratingScore;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setFeatured(int featured) {
        this.featured = featured;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloads(float downloads) {
        this.downloads = downloads;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getPromotionImage() {
        return promotionImage;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setPromotionImage(String promotionImage) {
        this.promotionImage = promotionImage;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRealPackageName() {
        return realPackageName;
    }

    public void setRealPackageName(String realPackageName) {
        // Null becomes an empty string, so later string operations on the real package name need
        // no null check.
        this.realPackageName = realPackageName == null ? "" : realPackageName;
    }

    public void setImgGroupName(String imgGroupName) {
        this.imgGroupName = imgGroupName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int compareByTimestamp(@NonNull ThemeItem other) {
        // The arguments are swapped to give descending order. With this at 100 and other at 200
        // the result is 1, so this item sorts after the newer one.
        return Long.compare(other.timestamp, this.timestamp);
    }
}
