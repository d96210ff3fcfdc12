/*
 * Holds one promo message; by default Gson fills the private fields from JSON keys of the same
 * names, and any key missing leaves its field null.
 */
package com.garleria.widget.mul_store.data;

/** A promo message shown on the apply-success screen; Gson fills it. */
public class PromoItem {
    private String packageName;
    private String imageUrl;
    private String title;
    private String content;
    private String msgId;

    public String getPackageName() {
        return packageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getMsgId() {
        return msgId;
    }
}
