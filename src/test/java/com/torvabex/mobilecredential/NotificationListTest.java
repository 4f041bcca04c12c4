/*
 * Drives the notification list through the store file that AppTestBase writes, checking paging,
 * refresh, empty and failed loads, push events and redisplay. writeStore counts down, so position
 * 0 always holds the highest id.
 */
package com.torvabex.mobilecredential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.stanley.pushlibrary.PushUtils;
import com.stanley.pushlibrary.module.ERequestPushType;
import com.torvabex.commonlib.SharedUtils;
import com.torvabex.mobilecredential.mobile.MainActivity;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Loading the list: first page, more, pull to refresh, empty and failed loads, a push event, shown
 * again.
 */
public class NotificationListTest extends AppTestBase {

    @Test
    public void firstLoadShowsAFullPageWithFooter() throws IOException {
        writeStore(40);
        start();

        // Forty stored rows give a first page of 30 plus one footer item, so 31.
        assertEquals(31, list.getAdapter().getItemCount());
        assertEquals("Subject 40", text(0, R.id.tv_name));
        assertEquals("Alert 40", text(0, R.id.tv_description));
        assertEquals("device 40", text(0, R.id.tv_deviceTime));
        // show_local_time is unset, so the local-time line stays hidden.
        assertEquals(View.GONE, row(0, R.id.ll_localTime).getVisibility());
        // 40: unread and marked; 39: read, not marked
        assertEquals(View.VISIBLE, row(0, R.id.img_readStatus).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.img_markStatus).getVisibility());
        assertEquals(View.INVISIBLE, row(1, R.id.img_readStatus).getVisibility());
        assertEquals(View.INVISIBLE, row(1, R.id.img_markStatus).getVisibility());
    }

    @Test
    public void scrollingOntoTheFooterLoadsTheNextPage() throws IOException {
        writeStore(40);
        start();

        // Scrolling far past the end brings the footer into view, which loads the next page.
        list.scrollBy(0, 100000);
        settle();

        // All forty are loaded: 40 rows and no footer, since nothing remains.
        assertEquals(40, list.getAdapter().getItemCount());
        // Position 30 is the 31st row, id 40 - 30 = 10.
        assertEquals("Subject 10", text(30, R.id.tv_name));
    }

    @Test
    public void loadingMoreUnderAnOpenPanelKeepsItsPlace() throws IOException {
        writeStore(70);
        start();
        // Opens the panel under the last row of the first page, id 41.
        tap(row(29, R.id.rl_content));

        list.scrollBy(0, 100000);
        settle();
        // the page after the last row, 60 rows, the panel, the footer
        assertEquals(62, list.getAdapter().getItemCount());
        // Ids 70 to 41 fill 0 to 29 and the panel is at 30, so position 31 is the first new row,
        // id 40.
        assertEquals("Subject 40", text(31, R.id.tv_name));

        // Opening the panel under this row removes the one at 30, so the row moves to 30 and its
        // panel lands at 31.
        tap(row(31, R.id.rl_content));
        assertEquals(VIEW_TYPE_PANEL, list.getAdapter().getItemViewType(31));
    }

    @Test
    public void pullToRefreshReloadsAndRefusesASecondPull() throws IOException {
        writeStore(2);
        start();
        // The store grows to five after the first load, so only a real reload can show 5.
        writeStore(5);

        fragment.onRefresh();
        // The second pull comes while the first is still loading and is refused with a toast.
        fragment.onRefresh();
        assertTrue(toasted(R.string.loading_message));
        settle();

        assertEquals(5, list.getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.sr_refresh)).isRefreshing());
    }

    @Test
    public void emptyFailedAndNullLoadsToast() throws IOException {
        writeStore(0);
        start();
        assertTrue(toasted(R.string.no_notification));

        // With the file gone the load fails.
        Files.delete(store);
        fragment.onRefresh();
        settle();
        assertTrue(toasted(R.string.http_failed_load_notification));

        // A null result handed straight to the callback has its own toast.
        fragment.successRequest(ERequestPushType.REQUEST_PUSH_TYPE_NOTIFICATION_HISTORY_CPNS, null, null);
        assertTrue(toasted(R.string.http_error_return_null));
    }

    @Test
    public void pushEventOpensThePanelUnderItsNotification() throws IOException {
        writeStore(40);
        // Event 1035 is id 35, which sits at position 5, so its panel opens at 6.
        start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_NOTIFICATION_EVENT_ID, 1035L));
        assertEquals(VIEW_TYPE_PANEL, list.getAdapter().getItemViewType(6));

        // Event 1038 is id 38 at position 2, so the panel at 6 goes and a new one opens at 3.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_NOTIFICATION_EVENT_ID, 1038L));
        settle();

        assertEquals(VIEW_TYPE_PANEL, list.getAdapter().getItemViewType(3));
        // 30 rows, one panel, the footer
        assertEquals(32, list.getAdapter().getItemCount());
        // The saved event id is cleared back to -1 once used.
        assertEquals(-1, SharedUtils.getNotificationEventID(activity));
    }

    @Test
    public void shownAgainTakesTheCallbackRereadsTheSettingAndReloads() throws IOException {
        writeStore(2);
        start();
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        // Dropping the callback and changing the setting while hidden shows that being shown again
        // re-registers the callback, rereads show_local_time and reloads the store.
        PushUtils.getInstance().setRequestPushCallback(null);
        settings().edit().putBoolean("show_local_time", true).commit();
        writeStore(3);

        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        settle();

        assertEquals(3, list.getAdapter().getItemCount());
        // With the setting on, the local-time line appears and shows the time from the store.
        assertEquals(View.VISIBLE, row(0, R.id.ll_localTime).getVisibility());
        assertEquals("2026-12-16 08:00:00", text(0, R.id.tv_localTime));
    }
}
