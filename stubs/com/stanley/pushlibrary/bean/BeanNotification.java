/*
 * Each notification round-trips through a nine-field tab-separated line; getLocalTime returns the
 * stored UTC text unchanged when it does not parse.
 */
package com.stanley.pushlibrary.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in (stubs/) for the push SDK's notification. The stand-in server keeps each one as a line
 * of tab-separated fields: id, event id, door id (-1: none), priority, read (0/1), created (UTC,
 * yyyy-MM-dd HH:mm:ss), device time, subject, alert.
 */
public class BeanNotification {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private long _notificationId;
    private long _eventId;
    private int _doorId = -1;
    private int _priority;
    private boolean _isRead;
    private boolean _isPanel;
    private String _createdUTC;
    private String _deviceTime;
    private String _subject;
    private String _alert;

    public static BeanNotification fromLine(String line) {
        String[] fields = line.split("\t", 9);
        BeanNotification notification = new BeanNotification();
        notification._notificationId = Long.parseLong(fields[0]);
        notification._eventId = Long.parseLong(fields[1]);
        notification._doorId = Integer.parseInt(fields[2]);
        notification._priority = Integer.parseInt(fields[3]);
        notification._isRead = "1".equals(fields[4]);
        notification._createdUTC = fields[5];
        notification._deviceTime = fields[6];
        notification._subject = fields[7];
        notification._alert = fields[8];
        return notification;
    }

    public String toLine() {
        return String.join("\t", "" + _notificationId, "" + _eventId, "" + _doorId, "" + _priority,
                _isRead ? "1" : "0", _createdUTC, _deviceTime, _subject, _alert);
    }

    public long getNotificationId() {
        return _notificationId;
    }

    public long getEventId() {
        return _eventId;
    }

    public int getDoorId() {
        return _doorId;
    }

    public int getPriority() {
        return _priority;
    }

    public void setPriority(int priority) {
        _priority = priority;
    }

    public boolean isRead() {
        return _isRead;
    }

    public void setIsRead(boolean isRead) {
        _isRead = isRead;
    }

    public boolean isPanel() {
        return _isPanel;
    }

    public void setIsPanel(boolean isPanel) {
        _isPanel = isPanel;
    }

    public String getSubject() {
        return _subject;
    }

    public String getAlert() {
        return _alert;
    }

    public String getCreatedUTC() {
        return _createdUTC;
    }

    public String getDeviceTime() {
        return _deviceTime;
    }

    /**
     * The creation time shown in the phone's time zone.
     */
    public String getLocalTime() {
        SimpleDateFormat utc = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(utc.parse(_createdUTC));
        } catch (ParseException e) {
            return _createdUTC;
        }
    }
}
