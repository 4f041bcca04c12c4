/*
 * Exercises the unlock action from the notification list against a local HTTP access server,
 * checking the toasts shown, the per-door use counter kept in settings and the stored notification
 * line afterwards. Each test first starts the server and points the app's settings at it, stores
 * one notification, starts the activity and opens the first row, then taps the unlock control in
 * row 1. AsyncTask work runs inline, so each unlock request reaches the server during the tap.
 */
package com.torvabex.mobilecredential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import accessserver.AccessServer;

/**
 * The panel's unlock, through the access server stand-in on this machine.
 */
public class UnlockTest extends AppTestBase {

    /**
     * Mutable because the server is handed this same list and checks it on every request, so
     * clearing it mid-test makes the next unlock answer 403.
     */
    private final List<String> _servedDoors = new ArrayList<>(List.of("3"));
    private HttpServer _server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which the next statement reads back into the
        // "port" setting.
        _server = AccessServer.start(0, _servedDoors);
        settings().edit().putString("server", InetAddress.getLoopbackAddress().getHostAddress())
                .putString("port", "" + _server.getAddress().getPort())
                .putString("credential", "secret")
                .putInt("door_3_status", 0).commit();
        // the task's request runs as it is started; the answer comes on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        writeStore(1);
        start();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        tap(row(0, R.id.rl_content));
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener at once, so each test gets its own server.
        _server.stop(0);
    }

    private int useCount() {
        return settings().getInt("door_3_use_count_phone", 0);
    }

    @Test
    public void unlockOpensAServedDoorOrShowsTheServersRefusal() throws IOException {
        tap(row(1, R.id.rl_unlock));
        assertTrue(toasted(R.string.http_success_unlock));
        // Door "3" is served and "secret" is not empty, so the server answers 200.
        assertEquals(1, useCount());
        // Fields are id, event id, door, priority and read, so read is now 1.
        assertTrue(readStore().startsWith("1\t1001\t3\t0\t1\t"));

        _servedDoors.clear();
        tap(row(1, R.id.rl_unlock));
        assertTrue(ShadowToast.showedToast("Door 3 refused this credential"));
        // The refused attempt still counts: 403 text is toasted and the counter goes from 1 to 2.
        assertEquals(2, useCount());
    }

    @Test
    public void unlockIsRefusedWhenNotRegisteredOrTheDoorIsNotUsable() {
        settings().edit().remove("credential").commit();
        tap(row(1, R.id.rl_unlock));
        assertTrue(toasted(R.string.check_no_register));

        settings().edit().putString("credential", "secret").putInt("door_3_status", 1).commit();
        tap(row(1, R.id.rl_unlock));
        // The usable-door check shows no second toast and sends no request.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, useCount());
    }

    @Test
    public void multiFactorDoorOnAPhoneWithoutScreenLockOffersTheSecuritySettings() throws IOException {
        settings().edit().putBoolean("door_3_multi_factor", true).putBoolean("support_mfa", true).commit();
        tap(row(1, R.id.rl_unlock));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mfa_need_screen_lock), shadowOf(dialog).getMessage().toString());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, useCount());
        // No request was made, so read stays 0.
        assertTrue(readStore().startsWith("1\t1001\t3\t0\t0\t"));
    }
}
