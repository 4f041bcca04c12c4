/*
 * Builds a two-button alert once in the constructor and shows it on request. Only the positive
 * button calls the listener. The negative button has no listener, so it just closes the dialog.
 */
package com.torvabex.mobilecredential.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torvabex.mobilecredential.R;

/**
 * A yes/no question; yes runs the callback.
 */
public class DialogConfirm {

    public interface OnYesCallbackListener {
        void onYesCallBack();
    }

    private final AlertDialog.Builder _builder;

    public DialogConfirm(Context context, int messageResId, final OnYesCallbackListener listener) {
        _builder = new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread after the click, and the dialog closes on its
                        // own as the button is pressed.
                        listener.onYesCallBack();
                    }
                });
    }

    public void showDialog() {
        _builder.show();
    }
}
