/*
 * Hosts the notification list fragment in content_frame inside a drawer layout, and routes
 * push-notification intents to it. Both the launch intent and later intents through onNewIntent
 * save the event id to shared preferences first. Only then is a visible fragment asked to look for
 * it, so the id stays saved when no fragment can act on it yet.
 */
package com.torvabex.mobilecredential.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torvabex.commonlib.SharedUtils;
import com.torvabex.mobilecredential.R;
import com.torvabex.mobilecredential.push.FragmentNotification;

public class MainActivity extends FragmentActivity {

    /**
     * The push event whose notification is to be opened, a long.
     */
    public static final String EXTRA_NOTIFICATION_EVENT_ID = "notification_event_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Adding the fragment only on a fresh start avoids a duplicate after recreation, when the
        // fragment manager restores the old one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, FragmentNotification.newInstance()).commit();
        }
        takeNotificationEventID(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeNotificationEventID(intent);
    }

    private void takeNotificationEventID(Intent intent) {
        if (intent.hasExtra(EXTRA_NOTIFICATION_EVENT_ID)) {
            SharedUtils.saveNotificationEventID(this, intent.getLongExtra(EXTRA_NOTIFICATION_EVENT_ID, -1));
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The cast relies on content_frame holding the FragmentNotification that onCreate put
            // there.
            if (fragment != null && fragment.isVisible()) {
                ((FragmentNotification) fragment).findItem(false);
            }
        }
    }

    public void openDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
    }
}
