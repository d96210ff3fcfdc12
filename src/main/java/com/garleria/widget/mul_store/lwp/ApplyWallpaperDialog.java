/*
 * An alert dialog with three buttons, each reported to one OnApplyListener callback. The
 * constructor sets this dialog as the click listener of all three buttons, and onClick maps the
 * pressed button to the matching listener method.
 */
package com.garleria.widget.mul_store.lwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garleria.dreamstore.R;

/**
 * Asks how to apply a wallpaper whose package is already marked applied: one button a choice.
 */
public class ApplyWallpaperDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnApplyListener {
        void onClearAndApply();

        void onMarkApplied();

        void onMarkAndApply();
    }

    private OnApplyListener listener;

    public ApplyWallpaperDialog(Context context, int theme) {
        super(context, theme);
        setMessage(context.getString(R.string.apply_dialog_message));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.apply_clear_and_apply), this);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.apply_mark), this);
        setButton(BUTTON_POSITIVE, context.getString(R.string.apply_mark_and_apply), this);
    }

    public void setOnApplyListener(OnApplyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Until setOnApplyListener is given a listener, a button click does nothing beyond the
        // dialog's usual dismissal.
        if (listener == null) {
            return;
        }
        if (which == BUTTON_NEGATIVE) {
            listener.onClearAndApply();
        } else if (which == BUTTON_NEUTRAL) {
            listener.onMarkApplied();
        } else {
            listener.onMarkAndApply();
        }
    }
}
