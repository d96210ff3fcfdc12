/*
 * Shows an apply-success screen that displays the next promoted app from a locally cached JSON
 * queue. onCreate reads the launch extras and a stored permission flag. initViews then wires the
 * views and calls refreshContent, which either takes the no-content branch or loads the next
 * cached promo. Each successful load shows the first cached item, records its message id and
 * writes the rest of the list back, so every display consumes one entry. The action button opens
 * the app page for targetPackage, and the close button or any returned activity result ends the
 * activity.
 */
package com.garleria.widget.mul_store.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garleria.dreamstore.R;
import com.garleria.dreamutils.PermissionPrefs;
import com.garleria.dreamutils.PermissionUtils;
import com.garleria.widget.mul_store.c.CacheStore;
import com.garleria.widget.mul_store.c.WallpaperUtils;
import com.garleria.widget.mul_store.data.PromoItem;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ApplySuccessActivityForAd extends Activity {

    private Context context;

    private ImageView previewImage;
    private TextView titleView;
    private TextView contentView;
    private ImageView closeButton;
    private Button adButton;
    private ProgressBar progressBar;

    private LinearLayout featureLayout;

    /**
     * Launch extra "fromType"; it is 0 when the intent does not carry it.
     */
    private int fromType;

    /**
     * Package whose app page the action button opens. It starts as a fixed default and is replaced
     * by the shown promo item's package once loadAdFromCache succeeds.
     */
    private String targetPackage;

    private boolean destroyed;
    private final int delayMillis = 5_000;
    private final int fadeMillis = 800;
    private boolean adShown = false;
    private boolean adClicked = false;
    private TextView stateView;

    /**
     * Holds the stored flag as it was read before onCreate sets it, so it is false on the first
     * launch and true on later ones.
     */
    private boolean permissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_show_applysuccess_dialog);

        Intent intent = getIntent();
        fromType = intent.getIntExtra("fromType", 0);

        // The flag is read first and then saved as true. The first run therefore takes the
        // no-content branch in refreshContent, and every later run loads a cached promo.
        permissionGranted = PermissionPrefs.isGranted(context);
        if (!permissionGranted) {
            PermissionPrefs.setGranted(context, true);
        }

        targetPackage = "com.melon.android.keyboard";

        initViews();
    }

    private void initViews() {
        featureLayout = (LinearLayout) findViewById(R.id.ll_feature_layout);
        stateView = (TextView) findViewById(R.id.tv_apply_state);

        previewImage = (ImageView) findViewById(R.id.img_ad);

        closeButton = (ImageView) findViewById(R.id.iv_close);
        titleView = (TextView) findViewById(R.id.text_title);
        contentView = (TextView) findViewById(R.id.text_content);
        adButton = (Button) findViewById(R.id.bt_go_to_ad);
        progressBar = (ProgressBar) findViewById(R.id.pv_apply_progress);

        featureLayout.setVisibility(View.GONE);
        stateView.setText(getString(R.string.store_apply_success_string));
        adButton.setText(R.string.ad_bjf4_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupAnimation();
        // Must run after all the findViewById calls, because loadAdFromCache writes into
        // previewImage, titleView and contentView.
        refreshContent();

        adButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the promoted app's page, then closes.
                PermissionUtils.openAppPage(context, targetPackage, null);
                closeDialog();
            }
        });
    }

    private void refreshContent() {
        if (!permissionGranted) {
            onNoContent();
        } else {
            loadAdFromCache();
        }
    }

    private void loadAdFromCache() {
        // Skips loading when the activity is already finishing, so the cache queue is not consumed
        // for a screen that will not be seen.
        if (context == null || isFinishing()) {
            return;
        }

        String themeJson = CacheStore.getCachedJson(context);
        List<PromoItem> list = null;
        // Any parse failure leaves list null, and the code falls through to the no-content branch
        // below instead of crashing.
        try {
            Gson gson = new Gson();
            list = gson.fromJson(themeJson, new TypeToken<List<PromoItem>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (list == null || list.size() <= 0) {
            onNoContent();
            return;
        }

        PromoItem promoItem = list.get(0);
        targetPackage = promoItem.getPackageName();

        // Caps the preview at 300dp converted to pixels. For example, a screen with density 2.75
        // gives 825px.
        previewImage.setMaxHeight(WallpaperUtils.dpToPx(context, 300));
        // Glide shows the ic_apply drawable until the remote image arrives.
        Glide.with(this).load(promoItem.getImageUrl()).placeholder(R.drawable.ic_apply).into(previewImage);
        titleView.setText(promoItem.getTitle());
        contentView.setText(promoItem.getContent());

        /**
         * 已读消息id保存在本地
         */

        String msgId = "msgId:" + promoItem.getMsgId() + ",";
        // The stored entry is the prefix followed by "msgId:", the id and a comma. For example, id
        // 7 adds "msgId:7," after the prefix, so the appended ids stay comma separated.
        final String prefix = CacheStore.getMsgPrefix(context);
        msgId = prefix + msgId;
        CacheStore.appendMsgId(context, msgId);

        // Drops the shown item and saves the rest. A cache of three promos becomes two, so the
        // next launch shows the following one.
        list.remove(0);
        String remainingJson = new Gson().toJson(list);
        CacheStore.saveCachedJson(context, remainingJson);
    }

    private void closeDialog() {
        finish();
    }

    private void onNoContent() {
    }

    private void setupAnimation() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning activity result closes this screen, whatever the request or result code.
        finish();
    }
}
