/*
 * Only holds TabCallback, a single-method interface for showing an ad.
 */
package com.garleria.widget.mul_store.helper;

public class StoreTabListener {

    public interface TabCallback {
        void showAd();
    }
}
