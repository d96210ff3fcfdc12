/*
 * The constructor posts to the handler at once; onDestroy removes that message if it is still
 * queued, so it can't reach a store already destroyed. The other lifecycle calls do nothing.
 */
package com.garleria.lwp.commonlib;

import android.app.Activity;
import android.os.Handler;

/**
 * The store's launch controller. No ad SDK is part of this app, so the launch is done at once:
 * it sends what == 1 to the handler, which the store handles once its views exist.
 */
public class LwpController {
    private final Handler handler;

    public LwpController(Activity activity, Handler handler, String key, Object listener, boolean splash) {
        this.handler = handler;
        handler.sendEmptyMessage(1);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeMessages(1);
    }

    public void onBackPressed() {
    }

    public void onWallpaperChosen() {
    }
}
