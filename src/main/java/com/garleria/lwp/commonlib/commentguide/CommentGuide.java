/*
 * Builds a rating dialog whose positive button logs an event tagged with where it was shown and
 * opens the app's store page; cancel just closes it.
 */
package com.garleria.lwp.commonlib.commentguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garleria.dreamutils.Analytics;
import com.garleria.dreamutils.PermissionUtils;
import com.garleria.lwp.commonlib.R;

/** Asks the user to rate the app and leads to its store page. */
public class CommentGuide {

    public static void show(Activity activity) {
        // Calls without a source are logged as from settings.
        show(activity, "settings");
    }

    public static void show(final Activity activity, final String from) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.comment_guide_title)
                .setMessage(R.string.comment_guide_message)
                .setPositiveButton(R.string.comment_guide_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A source of "menu" logs comment_guide_rate_menu.
                        Analytics.logEvent(activity, "comment_guide_rate_" + from);
                        String pkg = activity.getPackageName();
                        // The web fallback is the share_url string with the package name appended,
                        // used when no store app is installed.
                        PermissionUtils.openAppPage(activity, pkg, activity.getString(R.string.share_url) + pkg);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
