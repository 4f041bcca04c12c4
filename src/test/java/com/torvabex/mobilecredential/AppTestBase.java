package com.torvabex.mobilecredential;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.stanley.pushlibrary.PushUtils;
import com.torvabex.mobilecredential.mobile.MainActivity;
import com.torvabex.mobilecredential.push.FragmentNotification;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the app does, on a notification store that the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The fragment's view type of its action panel. */
    protected static final int VIEW_TYPE_PANEL = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Path store;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected FragmentNotification fragment;
    protected RecyclerView list;

    @Before
    public void setUpStore() throws IOException {
        store = folder.getRoot().toPath().resolve("notifications.txt");
        System.setProperty(PushUtils.STORE_PROPERTY, store.toString());
    }

    /**
     * Notifications count down to 1, newest first: event id 1000 + id, door 3; every third is read
     * and every fourth is marked.
     */
    protected void writeStore(int count) throws IOException {
        List<String> lines = new ArrayList<>();
        for (int id = count; id > 0; id--) {
            lines.add(id + "\t" + (1000 + id) + "\t3\t" + ((id % 4 == 0) ? 1 : 0) + "\t" + ((id % 3 == 0) ? 1 : 0)
                    + "\t2026-12-16 08:00:00\tdevice " + id + "\tSubject " + id + "\tAlert " + id);
        }
        Files.write(store, lines);
    }

    protected String readStore() throws IOException {
        return Files.readString(store);
    }

    protected SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        fragment = (FragmentNotification) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        list = activity.findViewById(R.id.listView);
        settle();
    }

    protected void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Runs what a second brings: delayed loads, answers, layout. Whole seconds apart, taps never
     * count as too fast.
     */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void tap(View view) {
        view.performClick();
        settle();
    }

    /**
     * The view with this id in the list's row at this adapter position.
     */
    protected View row(int position, int id) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    protected String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    protected boolean toasted(int resId) {
        return ShadowToast.showedToast(activity.getString(resId));
    }
}
