/*
 * An AlertDialog titled with the item's name, showing its icon loaded by Glide and a button that
 * opens the item's app page.
 */
package com.garleria.lwp.commonlib.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garleria.dreamutils.PermissionUtils;
import com.garleria.lwp.commonlib.R;
import com.garleria.widget.mul_store.data.network.WallpaperApi;
import com.garleria.widget.mul_store.data.network.WallpaperBean;

/** Shows the diverted app, its name and icon; the button opens its page. */
public class DiversionDialog extends AlertDialog {

    public DiversionDialog(final Context context, final WallpaperBean.ItemData item) {
        super(context);
        setTitle(item.name);
        ImageView icon = new ImageView(context);
        // The icon URL is the icon base URL, the package name and .png: package a.b loads a.b.png
        // from that base.
        Glide.with(context).load(WallpaperApi.iconBaseUrl + item.package_name + ".png").into(icon);
        setView(icon);
        setButton(BUTTON_POSITIVE, context.getString(R.string.diversion_open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a store app it opens the item's download_url instead; an empty one opens
                // nothing.
                PermissionUtils.openAppPage(context, item.package_name, item.download_url);
            }
        });
    }
}
