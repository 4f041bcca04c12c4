/*
 * Builds an alert with the notification's subject as its title. Its message is the alert text
 * followed by the device-time and local-time lines, with a single close button. showDialog shows
 * the dialog built once in the constructor.
 */
package com.torvabex.mobilecredential.push;

import android.app.AlertDialog;
import android.content.Context;

import com.torvabex.mobilecredential.R;
import com.stanley.pushlibrary.bean.BeanNotification;

/**
 * A notification in full: subject, alert, device time and local time.
 */
public class DialogNotificationDetail {

    private final AlertDialog.Builder _builder;

    public DialogNotificationDetail(Context context, BeanNotification notification, boolean flag) {
        _builder = new AlertDialog.Builder(context)
                .setTitle(notification.getSubject())
                .setMessage(notification.getAlert() + "\n\n"
                        + context.getString(R.string.device_time) + " " + notification.getDeviceTime() + "\n"
                        + context.getString(R.string.local_time) + " " + notification.getLocalTime())
                .setPositiveButton(R.string.close, null);
    }

    public void showDialog() {
        _builder.show();
    }
}
