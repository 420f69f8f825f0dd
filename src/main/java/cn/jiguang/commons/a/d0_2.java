/*
 * i sets the channel's lock-screen visibility to private, the opposite of the public setting that
 * x_2.h applies.
 */
package cn.jiguang.commons.a;

import android.app.Notification;
import android.app.NotificationChannel;

/**
 * Static wrapper around a platform notification-channel call.
 */
public final class d0_2 {

    public static void i(NotificationChannel channel) {
        // A secure lock screen shows the notification with its content hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
