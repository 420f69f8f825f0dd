/*
 * f registers a broadcast receiver with an explicit export flag, and h sets a channel's
 * lock-screen visibility; both forward straight to the platform.
 */
package cn.jiguang.av;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Static wrappers around platform receiver registration and channel calls.
 */
public final class x_2 {

    /**
     * The flags form of registerReceiver needs API 26, and the RECEIVER_EXPORTED constant needs
     * API 33.
     */
    public static void f(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The download manager broadcasts from another process, so the receiver is exported.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static void h(NotificationChannel channel) {
        // Shows the whole notification on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
