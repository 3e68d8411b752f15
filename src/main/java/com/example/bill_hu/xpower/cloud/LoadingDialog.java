/*
 * A progress dialog with an optional message: showLoading() inflates the load_dialog layout, fills
 * or hides the message line, applies the cancelable flag and dismiss listener, then shows it. The
 * back key never closes it, even when cancelable is true.
 */
package com.example.bill_hu.xpower.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.powertech.xpower.R;

/**
 * Progress dialog with a message
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() { super.dismiss(); }

    /**
     * Returns without calling super, so the back key is ignored whatever setCancelable() was
     * given.
     */
    @Override
    public void onBackPressed() {
        // Do not cancel
        return;
    }

    @Override
    public void setCancelable(boolean flag) { super.setCancelable(flag); }

    @Override
    public void show() { super.show(); }

    // Show dialog with related message
    public void showLoading(String message, boolean cancelable, DialogInterface.OnDismissListener listener) {
        setTitle("");
        // The layout is inflated on every call, so a message line hidden by an earlier call is
        // visible again.
        setContentView(R.layout.load_dialog);

        // A null or empty message hides the line instead of leaving a blank gap.
        if (message == null || message.length() == 0) {
            findViewById(R.id.dialog_message).setVisibility(View.GONE);
        } else {
            TextView text = findViewById(R.id.dialog_message);
            text.setText(message);
        }

        setCancelable(cancelable);
        setOnDismissListener(listener);
        show();
    }
}
