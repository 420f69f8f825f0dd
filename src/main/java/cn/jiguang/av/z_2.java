/*
 * c builds a channel group under a fixed id, and g registers a receiver that only
 * permission-holding senders can reach.
 */
package cn.jiguang.av;

import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * Static wrappers around platform channel-group and receiver registration calls.
 */
public final class z_2 {

    public static NotificationChannelGroup c(String name) {
        // The group id is fixed; only the shown name comes from the caller.
        return new NotificationChannelGroup("conversations", name);
    }

    /**
     * The null scheduler means onReceive runs on the main thread; this flags form needs API 26,
     * and RECEIVER_EXPORTED needs API 33.
     */
    public static void g(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Play services sends the broadcast from its own process, so the receiver is exported,
        // and only senders holding SEND_PERMISSION reach it.
        context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null,
                Context.RECEIVER_EXPORTED);
    }
}
