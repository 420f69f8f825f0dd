package dev.peldenex.gravity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import org.json.JSONObject;

/**
 * Builds + posts a notification for one pushed event, on the channel mapped from its kind
 * (chat on chat_message, missed call on call_missed, social otherwise), with the channels
 * ensured first so a notification is never channelless.
 *
 * <p>The notification id is keyed by {@code conversation_id} (else {@code notification_id},
 * else the current time), so a repeated event for the same conversation replaces the earlier
 * notification instead of stacking. For chat, the new message is appended to the
 * {@link NotificationCompat.MessagingStyle} of the active notification with that id.
 *
 * <p>Also starts the ring acknowledgement for events carrying {@code ack} and {@code ack_url}.
 */
public final class PushNotifier {
    /** Start the ring acknowledgement on a new thread; no-op unless both {@code ack} and {@code ack_url} are present. */
    public static void sendRingAck(JSONObject event) {
        // A missing key gives null and skips the ack. An empty string does not.
        final String ack = event.optString("ack", null);
        final String url = event.optString("ack_url", null);
        if (ack == null || url == null) return;
        // This runs on its own thread so the caller is not blocked by the network request.
        new Thread(
                        new GravityTask(
                                url,
                                1,
                                ack))
                .start();
    }

    /** Build and post the notification for one live event (no-op if OS blocks it). */
    public static void showNotification(Service service, JSONObject event) {
        // An event without kind is treated as chat and gets the messaging style.
        String kind = event.optString("kind", "chat_message");
        String url = event.optString("url", "/notifications");

        NotificationChannels.ensureChannels(service);
        // The event's channel field wins only when it names a known base id.
        String channel =
                NotificationChannels.channelForKind(
                        event.optString("channel", null), kind);

        // Tap routes by system Intent carrying the actionable url.
        Intent intent = new Intent(service, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("pushUrl", url);
        // SINGLE_TOP delivers the tap to an existing top MainActivity instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Stable per-conversation id so a duplicate for the same chat replaces the earlier
        // one; falls back to the event's own notification_id, then a timestamp, for events
        // with no conversation.
        String conversationId = event.optString("conversation_id", null);
        String notificationId = event.optString("notification_id", null);
        int id;
        if (conversationId != null) {
            // The hash may be any int, negative included. Different ids with equal hashes share
            // one notification slot.
            id = conversationId.hashCode();
        } else if (notificationId != null) {
            id = notificationId.hashCode();
        } else {
            // The mask keeps the id non-negative. It wraps about every 24.8 days (2^31 ms).
            id = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        }
        // The request code matches the notification id. FLAG_UPDATE_CURRENT replaces the extras of
        // an earlier PendingIntent with that code, so the newest url wins.
        PendingIntent pi =
                PendingIntent.getActivity(
                        service,
                        id,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(service, channel)
                        .setSmallIcon(R.drawable.ic_stat_gravity)
                        .setColor(service.getColor(R.color.notification_accent))
                        .setContentTitle(event.optString("title", "Gravity"))
                        .setContentText(event.optString("body", ""))
                        .setContentIntent(pi)
                        .setAutoCancel(true);
        String category = "social";
        // Only the exact kind chat_message gets this style. Other kinds routed to the chat_message
        // channel stay plain.
        if ("chat_message".equals(kind)) {
            category = NotificationCompat.CATEGORY_MESSAGE;
            b.setPriority(NotificationCompat.PRIORITY_HIGH);
            b.setDefaults(NotificationCompat.DEFAULT_ALL);
            NotificationCompat.MessagingStyle ms = messagingStyleForAppend(nm, id);
            String sender = event.optString("title", "Gravity");
            NotificationCompat.MessagingStyle.Message msg =
                    new NotificationCompat.MessagingStyle.Message(
                            event.optString("body", ""),
                            System.currentTimeMillis(),
                            new Person.Builder()
                                    .setName(sender)
                                    .build());
            // Each push for the same id adds one more message to the history carried over from the
            // active notification.
            ms.addMessage(msg);
            String convTitle = event.optString("conv_title", "");
            // A conversation title turns it into a group conversation. Without one, it renders as
            // one-to-one.
            if (!convTitle.isEmpty()) {
                ms.setConversationTitle(convTitle);
                ms.setGroupConversation(true);
            }
            b.setStyle(ms);
        } else if ("call_missed".equals(kind)) {
            category = NotificationCompat.CATEGORY_MISSED_CALL;
        }
        b.setCategory(category);

        Notification notif = b.build();
        try {
            // Only a SecurityException is caught. The notification is then dropped with a log
            // line.
            nm.notify(id, notif);
        } catch (SecurityException denied) {
            Log.w("PushNotifier", "notifications not permitted", denied);
        }
    }

    /**
     * The MessagingStyle of the active notification with this id, so a new message appends to
     * the existing conversation instead of replacing it; otherwise a fresh style for "You".
     */
    private static NotificationCompat.MessagingStyle messagingStyleForAppend(
            NotificationManager nm, int id) {
        NotificationCompat.MessagingStyle prior = null;
        try {
            for (StatusBarNotification active : nm.getActiveNotifications()) {
                if (active.getId() == id) {
                    prior =
                            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                                    active.getNotification());
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("PushNotifier", "active-notification lookup failed", e);
        }
        if (prior == null) {
            prior =
                    new NotificationCompat.MessagingStyle(
                            new Person.Builder()
                                    .setName("You")
                                    .build());
        }
        return prior;
    }
}
