/*
 * Hosts MyLWPFragment as the whole content of its own activity.
 */
package com.garleria.widget.mul_store.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garleria.dreamutils.base.BaseActivity;
import com.garleria.widget.mul_store.lwp.MyLWPFragment;

/** A screen of its own for the downloaded wallpapers. */
public class DownloadActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DownloadActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyLWPFragment()).commit();
        }
    }
}
