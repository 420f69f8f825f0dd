/*
 * Shows an ongoing in-call notification that opens MainActivity at a given URL, promotes the
 * service to the foreground with it, and keeps the CPU awake while CallEngine reports a pending
 * call id. Each start command rebuilds the notification. If the foreground start throws, the
 * service posts CallStepTask step 0 to the engine's background queue and stops itself. The wake
 * lock is created once per service instance and dropped in onDestroy, so repeated start commands
 * during one call never stack locks.
 */
package dev.peldenex.gravity;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import cn.jiguang.commons.a.q0_2;

import dev.peldenex.gravity.call.CallEngine;
import app.call.CallStepTask;

/** Foreground service shown while a native call is live; holds a partial wake lock
 *  for the duration of the call. */
public class OngoingCallService extends Service {

    // Partial wake lock held while a call is live, released in onDestroy.
    public PowerManager.WakeLock wakeLock;

    @Override
    public final void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }

    // Always START_NOT_STICKY; stops itself when no native call is live.
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent or no "url" extra, the tap target defaults to "/chat".
        String url = (intent != null && intent.getStringExtra("url") != null)
                ? intent.getStringExtra("url") : "/chat";
        NotificationChannels.ensureChannels(this);
        Context localized = NotificationChannels.localizedContext(this);
        Intent tap = new Intent(this, MainActivity.class);
        tap.setAction(Intent.ACTION_VIEW);
        tap.putExtra("pushUrl", url);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another, and
        // NEW_TASK is required when a Service starts an activity.
        tap.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a new
        // url takes effect on the next tap.
        PendingIntent pi = PendingIntent.getActivity(this, 51730, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, NotificationChannels.resolveVendorChannelId("in_call"))
                .setSmallIcon(R.drawable.ic_stat_gravity).setColor(getColor(R.color.notification_accent))
                .setContentTitle(localized.getString(R.string.notif_in_call_title))
                .setContentText(localized.getString(R.string.notif_in_call_text))
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL).setContentIntent(pi).build();
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                q0_2.f(this, n);
            else startForeground(51730, n);
        } catch (Exception e) { // refused: hand the call back to the engine and stop
            android.util.Log.w("OngoingCall", "startForeground refused: " + e);
            CallEngine engine = CallEngine.getInstance();
            engine.backgroundQueue.post(new CallStepTask(engine, 0));
            stopSelf();
            return START_NOT_STICKY;
        }
        if (CallEngine.getInstance().pendingCallId != null) {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "gravity:call");
                // Without reference counting, the single release in onDestroy frees the lock
                // however many times it was acquired.
                wakeLock.setReferenceCounted(false);
                // The timeout releases the lock after 14,400,000 ms even if onDestroy never runs.
                wakeLock.acquire(4 * 60 * 60 * 1000L); // 4h cap
            }
            return START_NOT_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
