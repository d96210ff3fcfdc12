/*
 * An empty AppCompatActivity subclass; DownloadActivity extends it.
 */
package com.garleria.dreamutils.base;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
