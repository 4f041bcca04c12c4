/*
 * Answers each call from a tab-separated file named by the pushlibrary.store system property
 * rather than a network server. request calls willRequest at once, then on the main looper reads
 * the file, sorts it newest id first, runs the action, rewrites the file only if its lines
 * changed, and reports either success with the action's result or failedRequest with
 * http_error_unknown on any IO or runtime error.
 */
package com.stanley.pushlibrary;

import android.os.Handler;
import android.os.Looper;

import com.stanley.pushlibrary.bean.BeanNotification;
import com.stanley.pushlibrary.module.ERequestPushType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Stand-in (stubs/) for the push SDK and its notification server, which can't be had here. The
 * server runs in-process: its store is a plain data file, one notification a line (see
 * BeanNotification), at the path in the system property pushlibrary.store. Each request reads the
 * file and writes back what it changes; its answer comes later on the main looper, as one from
 * the network would.
 */
public class PushUtils {

    public static final String STORE_PROPERTY = "pushlibrary.store";

    private static final PushUtils INSTANCE = new PushUtils();

    private IRequestPushCallback<Object> _callback = null;

    private interface Action {
        Object run(List<BeanNotification> store);
    }

    public static PushUtils getInstance() {
        return INSTANCE;
    }

    public void setRequestPushCallback(IRequestPushCallback<Object> callback) {
        _callback = callback;
    }

    /**
     * A page of at most pageSize notifications, newest first, after lastMessageId (-1: from the top).
     */
    public void getNotificationHistoryCPNS(String lastMessageId, String pageSize, String fromTime,
                                           String priority, String toTime, String order) {
        request(ERequestPushType.REQUEST_PUSH_TYPE_NOTIFICATION_HISTORY_CPNS, null, store -> {
            long lastId = Long.parseLong(lastMessageId);
            int size = Integer.parseInt(pageSize);
            List<BeanNotification> page = new ArrayList<>();
            for (BeanNotification notification : store) {
                if ((lastId == -1 || notification.getNotificationId() < lastId)
                        && page.size() < size) {
                    page.add(notification);
                }
            }
            return page;
        });
    }

    public void setNotificationReadStatusCPNS(String notificationId, String status) {
        request(ERequestPushType.REQUEST_PUSH_TYPE_NOTIFICATION_READ_STATUS_CPNS, notificationId, store -> {
            find(store, notificationId).setIsRead("1".equals(status));
            return null;
        });
    }

    public void markNotificationCPNS(String notificationId, String status) {
        request(ERequestPushType.REQUEST_PUSH_TYPE_MARK_NOTIFICATION_CPNS, notificationId, store -> {
            find(store, notificationId).setPriority(Integer.parseInt(status));
            return null;
        });
    }

    public void dismissNotificationCPNS(String notificationId, String status) {
        request(ERequestPushType.REQUEST_PUSH_TYPE_DISMISS_NOTIFICATION_CPNS, notificationId, store -> {
            store.remove(find(store, notificationId));
            return null;
        });
    }

    /**
     * Dismisses the loaded range: every notification whose id lies between the two given ids.
     */
    public void dismissAllNotificationsCPNS(String lastId, String firstId, String priority, String order) {
        request(ERequestPushType.REQUEST_PUSH_TYPE_DISMISS_ALL_NOTIFICATIONS_CPNS, null, store -> {
            long from = Math.min(Long.parseLong(lastId), Long.parseLong(firstId));
            long to = Math.max(Long.parseLong(lastId), Long.parseLong(firstId));
            store.removeIf(notification -> notification.getNotificationId() >= from
                    && notification.getNotificationId() <= to);
            return null;
        });
    }

    public void sendMessageCPNS(String status) {
        request(ERequestPushType.REQUEST_PUSH_TYPE_SEND_MESSAGE_CPNS, null, store -> null);
    }

    private static BeanNotification find(List<BeanNotification> store, String notificationId) {
        for (BeanNotification notification : store) {
            if (notificationId.equals("" + notification.getNotificationId())) {
                return notification;
            }
        }
        throw new NoSuchElementException(notificationId);
    }

    private void request(ERequestPushType type, String strParam, Action action) {
        _callback.willRequest(type);
        new Handler(Looper.getMainLooper()).post(() -> {
            Object result;
            try {
                Path path = Paths.get(System.getProperty(STORE_PROPERTY));
                List<String> read = Files.readAllLines(path, StandardCharsets.UTF_8);
                List<BeanNotification> store = new ArrayList<>();
                for (String line : read) {
                    if (!line.isEmpty()) {
                        store.add(BeanNotification.fromLine(line));
                    }
                }
                store.sort(Comparator.comparingLong(BeanNotification::getNotificationId).reversed());
                result = action.run(store);
                List<String> lines = new ArrayList<>();
                for (BeanNotification notification : store) {
                    lines.add(notification.toLine());
                }
                if (!lines.equals(read)) {
                    Files.write(path, lines, StandardCharsets.UTF_8);
                }
            } catch (IOException | RuntimeException e) {
                _callback.failedRequest(type, R.string.http_error_unknown);
                return;
            }
            _callback.successRequest(type, strParam, result);
        });
    }
}
