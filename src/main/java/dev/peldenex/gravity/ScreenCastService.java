package dev.peldenex.gravity;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.call.NotifyStateTask;
import app.call.StartScreenShareTask;
import dev.peldenex.gravity.call.CallEngine;

/**
 * Foreground service that owns the screen-share MediaProjection for a call. The service goes
 * foreground first and only then calls getMediaProjection, inside this service.
 *
 * The companion VirtualDisplay + ImageReader are also created here; each frame is handed to
 * {@link ScreenFrameListener}.
 */
public class ScreenCastService extends Service {
    /** Bridge to the plugin, so a stopped capture can be reported to JS. */
    public static volatile CallAudioPlugin.ScreenFrameSender pluginBridge;
    // Long edge cap for the capture size; the output size stays the same for the whole share.
    private static final int MAX_EDGE = 960;

    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public HandlerThread captureThread;
    public long lastFrameTime;
    /** Native-publish mode: CallEngine owns the capture. */
    public boolean nativeMode;

    /**
     * Guarded by screenEnded so the JS event fires at most once, though the failure paths, onStop
     * and startCapture can each report the end.
     */
    public final void notifyScreenEnded() {
        if (screenEnded) return;
        screenEnded = true;
        CallAudioPlugin.ScreenFrameSender sender = pluginBridge;
        if (sender != null) sender.notifyEnded(); // fires the plugin's "screenEnded" event
    }

    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no projection grant, so the service stops instead of running
        // empty.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // Go foreground before getMediaProjection() is called.
        NotificationChannels.ensureChannels(this);
        Context localized = NotificationChannels.localizedContext(this);
        // The same request code is reused below as the foreground notification id.
        Intent open = new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 379479, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note =
            new NotificationCompat.Builder(this, NotificationChannels.resolveVendorChannelId("in_call"))
                .setSmallIcon(R.drawable.ic_stat_gravity)
                .setColor(getColor(R.color.notification_accent))
                .setContentTitle(localized.getString(R.string.notif_screen_share_title))
                .setContentText(localized.getString(R.string.notif_screen_share_text))
                .setOngoing(true).setCategory(NotificationCompat.CATEGORY_CALL).setContentIntent(openPi)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                com.huawei.hms.framework.common.ScreenShareForeground.start(this, note);
            else
                startForeground(379479, note);
        } catch (Exception e) {
            // Foreground start was refused: report the share as ended instead of crashing.
            Log.w("ScreenCast", "startForeground refused: " + e);
            // In native mode CallEngine owns the share, so the end is posted to its queue rather
            // than sent through the plugin bridge.
            if (intent.getBooleanExtra("native", false)) {
                CallEngine eng = CallEngine.getInstance();
                eng.backgroundQueue.post(new NotifyStateTask(eng, 0));
            }
            else notifyScreenEnded();
            stopSelf(); return START_NOT_STICKY;
        }

        // Native publish mode: hand the granted media-projection result to CallEngine.
        if (intent.getBooleanExtra("native", false)) {
            // Set before any early return so onDestroy also posts the end task for CallEngine.
            nativeMode = true;
            Intent data = intent.getParcelableExtra("resultData");
            if (data == null) { stopSelf(); return START_NOT_STICKY; }
            CallEngine eng = CallEngine.getInstance();
            boolean dual = intent.getBooleanExtra("dual", false);
            eng.backgroundQueue.post(new StartScreenShareTask(eng, dual, data));
            return START_NOT_STICKY;
        }

        try {
            startCapture(intent);
        } catch (Exception e) {
            notifyScreenEnded();
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    public final void startCapture(Intent intent) {
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent data = intent.getParcelableExtra("resultData");
        // A missing manager or resultData leaves projection null, which is reported as an ended
        // share.
        projection = (mpm != null && data != null) ? mpm.getMediaProjection(resultCode, data) : null;
        if (projection == null) { notifyScreenEnded(); stopSelf(); return; }

        // The projection callback, image listener and virtual display all run on this thread, not
        // the main looper.
        captureThread = new HandlerThread("gravity-screencast");
        captureThread.start();
        Handler handler = new Handler(captureThread.getLooper());
        // If the projection stops, tell JS the share ended and tear the service down.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() {
                notifyScreenEnded();
                stopSelf();
            }
        }, handler);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Only downscales, never upscales. For a 1080x2400 screen, scale is 960/2400 = 0.4, giving
        // 432x960.
        float scale = Math.min(1f, MAX_EDGE / (float) Math.max(dm.widthPixels, dm.heightPixels)); // fixed for the whole share
        // Even output size, constant on purpose.
        int outW = Math.max(2, (Math.round(dm.widthPixels * scale) & ~1));
        int outH = Math.max(2, (Math.round(dm.heightPixels * scale) & ~1));

        // Holds at most 2 images at once.
        imageReader = ImageReader.newInstance(outW, outH, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ScreenFrameListener(this, outW, outH), handler);
        virtualDisplay = projection.createVirtualDisplay("gravity-screencast", outW, outH, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
    }

    public boolean screenEnded;

    @Override public final void onDestroy() {
        if (nativeMode) {
            CallEngine eng = CallEngine.getInstance();
            eng.backgroundQueue.post(new NotifyStateTask(eng, 0));
        }
        // The display is released before the reader is closed, so it stops drawing into the
        // reader's surface first.
        if (virtualDisplay != null) { virtualDisplay.release(); virtualDisplay = null; }
        if (imageReader != null) { imageReader.close(); imageReader = null; }
        if (projection != null) { try { projection.stop(); } catch (Exception ignored) {} projection = null; }
        // quitSafely lets callbacks already queued on the capture thread finish before it exits.
        if (captureThread != null) { captureThread.quitSafely(); captureThread = null; }
        super.onDestroy();
    }
}
