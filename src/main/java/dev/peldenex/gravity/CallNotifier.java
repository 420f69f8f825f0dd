/*
 * Posts and removes the single incoming-call notification. showIncomingRing records the call as
 * RINGING and builds three PendingIntents: the ring screen, a decline broadcast and an answer into
 * MainActivity. It then posts a CallStyle notification, optionally starts the ring
 * acknowledgement, and arms the timeout on the main looper. cancelRingWithReason undoes this only
 * for the matching call. This class takes the CallEvent.class and CallNotifier.class locks one
 * after the other, never nested.
 */
package dev.peldenex.gravity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import dev.peldenex.gravity.call.CallDecisionPolicy;
import dev.peldenex.gravity.call.CallEvent;
import dev.peldenex.gravity.call.IncomingCallActivity;

/**
 * The incoming-call ring: one notification on the call channel that opens the ring screen full
 * screen and offers decline and answer, the ring acknowledgement, and the ring timeout. One ring
 * shows at a time; a new one replaces it.
 */
public final class CallNotifier {
    /**
     * Also the request code of all three PendingIntents; their intents name different components,
     * so none replaces another.
     */
    public static final int NOTIFICATION_ID = 51731;
    /** A ring times out after the same 60 s within which a call push is still rung. */
    public static final long RING_TIMEOUT_MS = 60_000L;

    /**
     * Bound to the main looper, so the timeout always runs on the UI thread, whatever thread
     * showed the ring.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The timeout of the showing ring; every cancel removes it. Guarded by CallNotifier.class. */
    public static DispatchRunnable ringTimeout;

    public static void showIncomingRing(Context context, String title, String body, String url,
            String actorName, String callId, String decline, String declineUrl, String ring,
            String ringUrl) {
        Context appCtx = context.getApplicationContext();
        NotificationChannels.ensureChannels(appCtx);
        // Recorded first: the ring screen shows only for the call that is ringing.
        CallEvent.record(callId, CallEvent.CallOutcome.RINGING);
        // FLAG_IMMUTABLE is required on API 31+. FLAG_UPDATE_CURRENT writes this ring's callId and
        // URLs into an existing matching PendingIntent instead of leaving the previous ring's
        // extras.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        Intent screen = new Intent(appCtx, IncomingCallActivity.class);
        screen.putExtra("callId", callId);
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent screenIntent = PendingIntent.getActivity(appCtx, NOTIFICATION_ID, screen, flags);

        Intent declineIntent = new Intent(appCtx, CallDeclineReceiver.class);
        declineIntent.putExtra("callId", callId);
        declineIntent.putExtra("decline", decline);
        declineIntent.putExtra("declineUrl", declineUrl);
        PendingIntent declineAction =
                PendingIntent.getBroadcast(appCtx, NOTIFICATION_ID, declineIntent, flags);

        // Answer opens the app as the ring screen's answer button does.
        Intent answer = new Intent(appCtx, MainActivity.class);
        answer.setAction(Intent.ACTION_VIEW);
        answer.putExtra("pushUrl", CallDecisionPolicy.toPushUrl(url));
        answer.putExtra("callLock", true);
        answer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent answerAction = PendingIntent.getActivity(appCtx, NOTIFICATION_ID, answer, flags);

        // For example, an actorName of null or "" shows the title as the caller's name.
        Person caller = new Person.Builder()
                .setName(actorName != null && !actorName.isEmpty() ? actorName : title)
                .build();
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(
                                appCtx, NotificationChannels.channelForKind(null, "call_incoming"))
                        .setSmallIcon(R.drawable.ic_stat_gravity)
                        .setColor(appCtx.getColor(R.color.notification_accent))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOngoing(true)
                        .setContentIntent(screenIntent)
                        .setFullScreenIntent(screenIntent, true)
                        .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                                caller, declineAction, answerAction));
        NotificationManager nm =
                (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A SecurityException from notify is logged and swallowed, so the acknowledgement and the
        // timeout below still run.
        try {
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException denied) {
            Log.w("CallNotifier", "notifications not permitted", denied);
        }

        // Tells the server that this device rings.
        if (ring != null && ringUrl != null) {
            // The acknowledgement needs both ring and ringUrl, and runs on a new thread so this
            // method returns without waiting for it.
            new Thread(new BackgroundTask(ringUrl, 0, ring)).start();
        }
        // The previous ring's timeout is removed before a new one is armed, so only the newest
        // ring's timeout can fire.
        synchronized (CallNotifier.class) {
            if (ringTimeout != null) mainHandler.removeCallbacks(ringTimeout);
            ringTimeout = new DispatchRunnable(appCtx, 0, callId);
            mainHandler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
        }
    }

    /** Ends the ring of callId (null: whichever rings), recording it as cancelled. */
    public static void cancelRing(Context context, String callId) {
        cancelRingWithReason(context, callId, CallEvent.CallOutcome.CANCELLED);
    }

    /**
     * Ends the ring of callId (null: whichever rings): the notification and the timeout go, and
     * the outcome is recorded unless the ring already has one, such as an answer.
     */
    public static void cancelRingWithReason(
            Context context, String callId, CallEvent.CallOutcome reason) {
        // live is read under the same lock as the id check. An outcome other than RINGING makes
        // live false, so the notification still goes but that outcome is kept.
        boolean live;
        synchronized (CallEvent.class) {
            String ringing = CallEvent.currentCallId;
            // A cancel for another call leaves the ring that is showing.
            if (callId != null && ringing != null && !callId.equals(ringing)) return;
            live = CallEvent.currentOutcome == null
                    || CallEvent.currentOutcome == CallEvent.CallOutcome.RINGING;
        }
        synchronized (CallNotifier.class) {
            // removeCallbacks on a timeout that already fired does nothing; clearing the field
            // leaves the next ring nothing stale to remove.
            if (ringTimeout != null) mainHandler.removeCallbacks(ringTimeout);
            ringTimeout = null;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_ID);
        if (live) CallEvent.record(callId, reason);
    }
}
