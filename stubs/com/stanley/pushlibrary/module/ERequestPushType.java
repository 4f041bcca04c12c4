package com.stanley.pushlibrary.module;

/**
 * Stand-in (stubs/) for the push SDK's request types. Callers switch on the ordinals, so the order
 * stays: 6 dismiss all, 7 dismiss one, 8 history, 9 mark, 10 read status, 12 send message. The
 * other places hold the SDK's other requests, which nothing here calls.
 */
public enum ERequestPushType {
    REQUEST_PUSH_TYPE_REGISTER_DEVICE_CPNS,
    REQUEST_PUSH_TYPE_UNREGISTER_DEVICE_CPNS,
    REQUEST_PUSH_TYPE_LOGIN_CPNS,
    REQUEST_PUSH_TYPE_LOGOUT_CPNS,
    REQUEST_PUSH_TYPE_GET_SETTINGS_CPNS,
    REQUEST_PUSH_TYPE_SET_SETTINGS_CPNS,
    REQUEST_PUSH_TYPE_DISMISS_ALL_NOTIFICATIONS_CPNS,
    REQUEST_PUSH_TYPE_DISMISS_NOTIFICATION_CPNS,
    REQUEST_PUSH_TYPE_NOTIFICATION_HISTORY_CPNS,
    REQUEST_PUSH_TYPE_MARK_NOTIFICATION_CPNS,
    REQUEST_PUSH_TYPE_NOTIFICATION_READ_STATUS_CPNS,
    REQUEST_PUSH_TYPE_UNREAD_COUNT_CPNS,
    REQUEST_PUSH_TYPE_SEND_MESSAGE_CPNS
}
