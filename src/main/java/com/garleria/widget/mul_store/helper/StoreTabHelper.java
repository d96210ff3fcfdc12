/*
 * Does nothing: the constructor keeps neither the context nor the callback, and init is empty, so
 * showAd is never called from here.
 */
package com.garleria.widget.mul_store.helper;

import android.content.Context;

/**
 * Decides whether the tab bar shows an ad. No ad service is part of this app, so it never asks
 * the callback to show one.
 */
public class StoreTabHelper {

    public StoreTabHelper(Context context, StoreTabListener.TabCallback callback) {
    }

    public void init() {
    }
}
