package com.torvabex.mobilecredential.mobile;

import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.torvabex.mobilecredential.R;
import com.torvabex.mobilecredential.common.DialogConfirm;

public class BaseFragment extends Fragment {

    /**
     * Whether the screen reloads when it is shown again.
     */
    protected boolean _isRefresh = true;

    protected void AnalyticsTrack(String event, Properties properties) {
        Analytics.with(getActivity()).track(event, properties);
    }

    /**
     * The door asks for a second factor, a phone secured by a screen lock: offers the phone's
     * security settings.
     */
    protected void showMFADialog() {
        DialogConfirm dialog = new DialogConfirm(getActivity(), R.string.mfa_need_screen_lock,
                new DialogConfirm.OnYesCallbackListener() {
                    @Override
                    public void onYesCallBack() {
                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                });
        dialog.showDialog();
    }
}
