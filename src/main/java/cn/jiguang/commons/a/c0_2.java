/*
 * b switches vibration off for the given channel, the opposite of y_2.d.
 */
package cn.jiguang.commons.a;

import android.app.NotificationChannel;

/**
 * Static wrapper around a platform notification-channel call.
 */
public final class c0_2 {

    public static void b(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
