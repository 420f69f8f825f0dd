/*
 * d turns vibration on for a channel, and e gives it the system default notification sound with
 * the caller's audio attributes.
 */
package cn.jiguang.av;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.provider.Settings;

/**
 * Static wrappers around platform notification-channel calls.
 */
public final class y_2 {

    /**
     * Like other channel settings, this only takes effect if set before the channel is registered
     * with the notification manager.
     */
    public static void d(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void e(NotificationChannel channel, AudioAttributes attributes) {
        // The sound is always the default notification sound.
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
    }
}
