/*
 * App-wide helpers around the default shared preferences, plus a single progress-dialog slot and
 * toasts. Absent keys read as empty strings, false or -1, so isRegistered stays false until a
 * non-empty credential is stored. Door settings live under keys built as door_<id>_<field>. At
 * most one progress dialog is held, because showing a new one dismisses the old one first.
 */
package com.torvabex.mobilecredential.common;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.torvabex.http.ServerData;

/**
 * The app's state: the saved settings written by the registration and door screens (outside this
 * program), the progress dialog and toasts.
 */
public class MobileApplication extends Application {

    private ProgressDialog _progressDialog = null;

    private SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean queryShowLocalTime() {
        return getSettings().getBoolean("show_local_time", false);
    }

    public void showProgressDialog(Context context, int messageResId) {
        dismissProgressDialog();
        _progressDialog = ProgressDialog.show(context, null, context.getString(messageResId));
    }

    public void dismissProgressDialog() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    public void ToastMessage(int messageResId) {
        ToastMessage(getString(messageResId));
    }

    public void ToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isRegistered() {
        return !getCredential().isEmpty();
    }

    public String getServer() {
        return getSettings().getString("server", "");
    }

    public String getPort() {
        return getSettings().getString("port", "");
    }

    public String getCredential() {
        return getSettings().getString("credential", "");
    }

    public String getDeviceId_2() {
        // ANDROID_ID from the platform's secure settings, not from the preferences.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public ServerData getServerData() {
        return new ServerData(getSettings().getBoolean("https", false));
    }

    /**
     * 0 means the door can be used; a door this phone doesn't know is not.
     */
    public int getDoorStatus(int doorId) {
        // The -1 default makes an unknown door fail a check for status 0.
        return getSettings().getInt("door_" + doorId + "_status", -1);
    }

    public boolean getDoorMultiFactorRequired(int doorId) {
        return getSettings().getBoolean("door_" + doorId + "_multi_factor", false);
    }

    public void updateDoorUseCountPhone(int doorId, boolean isIncrease) {
        if (isIncrease) {
            String key = "door_" + doorId + "_use_count_phone";
            // Read, then write: a stored 4 becomes 5, and an absent key becomes 1. Passing false
            // changes nothing.
            getSettings().edit().putInt(key, getSettings().getInt(key, 0) + 1).apply();
        }
    }
}
