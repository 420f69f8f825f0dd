// Stands in for NotificationMessage of the JPush (Jiguang) Android SDK: a notification that arrived.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    /** The notification's extras, a JSON object as text. */
    public String notificationExtras;
}
