/*
 * Keeps the running Application in a static field, set in onCreate, and sets up the download
 * library there.
 */
package com.garleria.dreamutils.base;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Downloads need this before the first task is created.
        FileDownloader.setup(this);
    }
}
