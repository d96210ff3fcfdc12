/*
 * Picks the first screen at launch from AppConfig.setWallpaperOnLaunch. The chooser path starts
 * the store only after the chooser returns, passing a setSuccess flag. The other path starts the
 * store at once.
 */
package com.garleria.lwp.commonlib.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garleria.dreamutils.AppConfig;
import com.garleria.dreamutils.PermissionUtils;
import com.garleria.dreamutils.base.BaseActivity;
import com.garleria.lwp.commonlib.wallpaper.WallpaperSetter;
import com.tbruyelle.rxpermissions2.RxPermissions;

/**
 * Launch screen. It requests permissions, then opens either the wallpaper chooser or the store.
 * Opening the store finishes it at once; the chooser's result finishes it in onActivityResult.
 */
public class SplashActivity extends BaseActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Permission requests start before the branch, and the navigation does not wait for the
        // user's answers.
        requestPermissions();
        if (AppConfig.setWallpaperOnLaunch){
            WallpaperSetter.openWallpaperChooser(this);
        }else {
            LwpStoreActivity.start(context);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case WallpaperSetter.REQUEST_SET_WALLPAPER:
                Intent storeIntent = new Intent(context, LwpStoreActivity.class);
                // setSuccess is true when PermissionUtils reports that the wallpaper was set after
                // the chooser closed.
                storeIntent.putExtra("setSuccess", PermissionUtils.isWallpaperSet(context));
                startActivity(storeIntent);
                finish();
                break;
            // Results for any other request code leave this screen open.
            default:
                break;
        }
    }
    private void requestPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA)
                .subscribe();
    }

}
