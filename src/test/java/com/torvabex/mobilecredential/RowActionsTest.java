/*
 * Exercises what a row offers (panel, detail, mark, delete, swipe) and the top bar's buttons.
 * Before each test, a five-row store and a stored credential are set up. The analytics client is
 * installed once per process as a singleton. Its middleware copies each track event into a queue,
 * and its connection factory refuses every network call, so tests can poll what was tracked.
 * Toasts and the latest dialog are read through Robolectric shadows.
 */
package com.torvabex.mobilecredential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.segment.analytics.Analytics;
import com.segment.analytics.ConnectionFactory;
import com.segment.analytics.integrations.TrackPayload;
import com.torvabex.commonlib.SharedUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What a row offers: its panel, detail, mark, delete, the swipe menu; and the top bar's buttons.
 */
public class RowActionsTest extends AppTestBase {

    /** Events tracked through Segment, as "event all". */
    private static final BlockingQueue<String> TRACKED = new LinkedBlockingQueue<>();
    /**
     * The analytics singleton is installed once per JVM, and this flag keeps later tests from
     * installing it again. They reuse the same instance and queue.
     */
    private static boolean _isAnalyticsSet = false;

    @Before
    public void setUp() throws IOException {
        // The analytics client checks for this permission when it is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        if (!_isAnalyticsSet) {
            // Segment records here and reaches no network.
            Analytics.setSingletonInstance(new Analytics.Builder(RuntimeEnvironment.getApplication(), "test")
                    .middleware(chain -> {
                        if (chain.payload() instanceof TrackPayload) {
                            TrackPayload track = (TrackPayload) chain.payload();
                            TRACKED.add(track.event() + " " + track.properties().get("all"));
                        }
                        // Passing the payload on keeps the client's normal flow, and the
                        // connection factory then stops any upload.
                        chain.proceed(chain.payload());
                    })
                    .connectionFactory(new ConnectionFactory() {
                        @Override
                        protected HttpURLConnection openConnection(String url) throws IOException {
                            throw new IOException("no network in tests");
                        }
                    }).build());
            _isAnalyticsSet = true;
        }
        // A non-empty credential makes the app count as registered.
        settings().edit().putString("credential", "secret").commit();
        writeStore(5);
    }

    private void confirm() {
        // Presses yes on the most recent alert, such as a delete or dismiss-all confirm, then runs
        // the work it queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void swipeLeft(int position) {
        View row = row(position, R.id.swipe_layout);
        int y = row.getTop() + row.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, y, 0));
        // The first move is 50 px sideways and none up or down, so it passes the touch slop and
        // the row starts intercepting. The move to 50 then scrolls the row by 200 px, clamped to
        // the menu width.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 50, y, 0));
        // On lift, more than half the menu is showing, so the row settles fully open.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 50, y, 0));
    }

    @Test
    public void tappingARowOpensMovesAndClosesItsPanel() {
        start();
        tap(row(0, R.id.rl_content));
        // The panel opens under row 0, at 1.
        assertEquals(VIEW_TYPE_PANEL, list.getAdapter().getItemViewType(1));

        // Position 2 is the row below the panel. Opening it closes the old panel, so the row moves
        // to 1 and its panel to 2, and the count stays at 5 rows plus a panel.
        tap(row(2, R.id.rl_content));
        assertEquals(VIEW_TYPE_PANEL, list.getAdapter().getItemViewType(2));
        assertEquals(6, list.getAdapter().getItemCount());

        // Tapping the row whose panel is open closes it, leaving the five rows.
        tap(row(1, R.id.rl_content));
        assertEquals(5, list.getAdapter().getItemCount());

        // a second tap too soon after the first is ignored: the panel stays open
        View content = row(0, R.id.rl_content);
        content.performClick();
        content.performClick();
        settle();
        assertEquals(VIEW_TYPE_PANEL, list.getAdapter().getItemViewType(1));
    }

    @Test
    public void detailMarksTheRowReadAndShowsIt() throws IOException {
        start();
        tap(row(0, R.id.rl_content));
        tap(row(1, R.id.rl_view_detail));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subject 5", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Alert 5"));
        assertEquals(View.INVISIBLE, row(0, R.id.img_readStatus).getVisibility());
        // Store columns are id, event, door, mark, read. Viewing the detail flips read to 1 for id
        // 5, and mark stays 0.
        assertTrue(readStore().contains("5\t1005\t3\t0\t1\t"));
    }

    @Test
    public void markTogglesTheMarkAndMarksRead() throws IOException {
        start();
        tap(row(0, R.id.rl_content));
        tap(row(1, R.id.rl_mark));
        // Marking from the panel sets both mark and read to 1.
        assertTrue(readStore().contains("5\t1005\t3\t1\t1\t"));
        assertEquals(View.VISIBLE, row(0, R.id.img_markStatus).getVisibility());
        assertEquals("Unmark", text(1, R.id.tv_mark));

        tap(row(1, R.id.rl_mark));
        // A second mark clears only the mark column, and read stays 1.
        assertTrue(readStore().contains("5\t1005\t3\t0\t1\t"));
        assertEquals(View.INVISIBLE, row(0, R.id.img_markStatus).getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndItsPanel() throws IOException {
        start();
        tap(row(1, R.id.rl_content));
        // The panel under row 1 (id 4) sits at 2. Its delete removes id 4, so the row and panel go
        // and 6 items become 4.
        tap(row(2, R.id.rl_delete));
        confirm();

        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(readStore().contains("Subject 4"));
        // Id 3 moves up to position 1.
        assertEquals("Subject 3", text(1, R.id.tv_name));
    }

    @Test
    public void swipingLeftUncoversTheRowsOwnMarkAndDelete() throws IOException {
        start();
        swipeLeft(0);
        View swiped = row(0, R.id.swipe_layout);
        // Fully open means scrolled by the whole menu, the summed widths of the mark and delete
        // children.
        assertEquals(row(0, R.id.rl_mark).getWidth() + row(0, R.id.rl_delete).getWidth(), swiped.getScrollX());

        // touching another row closes it
        View other = row(1, R.id.swipe_layout);
        long time = SystemClock.uptimeMillis();
        // A down on another row makes the list close the open one first. The cancel ends the
        // gesture without a click.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, other.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 100, other.getTop() + 5, 0));
        assertEquals(0, swiped.getScrollX());

        swipeLeft(0);
        tap(row(0, R.id.rl_mark));
        // Mark from the swipe menu sets only the mark column and leaves read at 0, where the
        // panel's mark sets both.
        assertTrue(readStore().contains("5\t1005\t3\t1\t0\t"));
        tap(row(0, R.id.rl_delete));
        confirm();
        assertFalse(readStore().contains("Subject 5"));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void aMarkTheServerRefusesToasts() throws IOException {
        start();
        // Rewriting the store with four rows after the load drops id 5, so marking row 0 targets a
        // notification that is gone, and the failure toasts.
        writeStore(4);
        tap(row(0, R.id.rl_mark));
        assertTrue(toasted(R.string.http_error_unknown));
    }

    @Test
    public void dismissAllAsksDismissesTracksAndReloads() throws Exception {
        start();
        tap(activity.findViewById(R.id.btn_text_right));
        confirm();

        assertTrue(toasted(R.string.dismiss_all_success_message));
        // poll waits up to ten seconds for the tracked event to reach the middleware.
        assertEquals(" Notification Dismissed true", TRACKED.poll(10, TimeUnit.SECONDS));
        // The store is emptied and the list cleared to no items.
        assertEquals("", readStore());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void dismissAllUnderAnOpenPanelKeepsToTheLoadedRows() throws Exception {
        writeStore(40);
        start();
        // With a panel under row 29, the 30 loaded rows are ids 40 to 11. Dismissing them leaves
        // ids 10 down to 1, so the store starts with 10.
        tap(row(29, R.id.rl_content));
        tap(activity.findViewById(R.id.btn_text_right));
        confirm();

        assertEquals(" Notification Dismissed true", TRACKED.poll(10, TimeUnit.SECONDS));
        assertTrue(readStore().startsWith("10\t"));
    }

    @Test
    public void dismissAllWithNothingLoadedOrAFailureToasts() throws Exception {
        writeStore(0);
        start();
        tap(activity.findViewById(R.id.btn_text_right));
        // With nothing loaded, it toasts instead of asking for confirmation.
        assertTrue(toasted(R.string.dismiss_all_no_data));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        writeStore(2);
        fragment.onRefresh();
        settle();
        // Two rows are loaded, then the store is removed, so the confirmed dismiss fails, toasts,
        // and tracks false.
        Files.delete(store);
        tap(activity.findViewById(R.id.btn_text_right));
        confirm();
        assertTrue(toasted(R.string.http_error_unknown));
        assertEquals(" Notification Dismissed false", TRACKED.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void menuButtonOpensTheDrawer() {
        start();
        tap(activity.findViewById(R.id.btn_left));
        // the drawer slides in as the screen is drawn
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        settle();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void guideHidesWhenTappedAndKeepsItsBox() {
        start();
        View guide = activity.findViewById(R.id.ll_guildSlidLeft);
        assertEquals(View.VISIBLE, guide.getVisibility());
        ((CheckBox) activity.findViewById(R.id.cb_guide)).setChecked(true);
        tap(guide);
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(SharedUtils.isNeedGuideSlidLeftMenu(activity));

        start();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_guildSlidLeft).getVisibility());
    }

    @Test
    public void titleSendsAMessageWithProgressAndAFailureToast() throws IOException {
        start();
        // performClick rather than tap, so the progress dialog is checked before settle runs the
        // request. After settle, it is gone.
        activity.findViewById(R.id.tv_title).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without the store the send fails and toasts.
        Files.delete(store);
        tap(activity.findViewById(R.id.tv_title));
        assertTrue(toasted(R.string.http_error_unknown));
    }

    @Test
    public void notRegisteredPanelMarkAndDeleteToast() throws IOException {
        // With no credential the app is unregistered, so mark and delete only toast.
        settings().edit().remove("credential").commit();
        start();
        tap(row(0, R.id.rl_content));
        tap(row(1, R.id.rl_mark));
        assertTrue(toasted(R.string.check_no_register));
        // Resetting keeps the delete's toast check from matching the mark's toast.
        ShadowToast.reset();
        tap(row(1, R.id.rl_delete));
        assertTrue(toasted(R.string.check_no_register));
        // The line for id 5 keeps mark and read at 0, so neither action reached the store.
        assertTrue(readStore().contains("5\t1005\t3\t0\t0\t"));
    }
}
