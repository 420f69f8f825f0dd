/*
 * Takes frames from an ImageReader and throttles them with the service's lastFrameTime. Each kept
 * frame is copied from its first plane into an ARGB_8888 Bitmap, cropped to width, and
 * JPEG-encoded at quality 70. The base64 string and the frame size then go to
 * ScreenCastService.pluginBridge.
 */
package dev.peldenex.gravity;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Web-mode screen capture: the newest frame, at most one every 200 ms, goes to the web layer as a
 * base64 JPEG through the plugin's frame sender. Frames are dropped while no sender is installed.
 */
public final class ScreenFrameListener implements ImageReader.OnImageAvailableListener {
    public final ScreenCastService service;
    public final int width;
    public final int height;

    public ScreenFrameListener(ScreenCastService service, int width, int height) {
        this.service = service;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops older queued frames, so a slow encoder skips frames instead of
        // backing up the reader.
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        try {
            CallAudioPlugin.ScreenFrameSender sender = ScreenCastService.pluginBridge;
            long now = SystemClock.uptimeMillis();
            // A throttled frame, or one arriving with no sender, still reaches the finally, so the
            // image is always closed; unclosed images would use up the reader's maxImages.
            if (sender == null || now - service.lastFrameTime < 200) return;
            service.lastFrameTime = now;
            // Rows may be padded past the width; the padding is cropped off.
            Image.Plane plane = image.getPlanes()[0];
            // The bitmap width comes from the row stride so copyPixelsFromBuffer matches the
            // buffer layout. For example, a 1080-wide frame with 4-byte pixels and a 4352-byte
            // stride gives 1088 columns, cropped back to 1080.
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                    Bitmap.Config.ARGB_8888);
            rows.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap frame = rows.getWidth() == width ? rows : Bitmap.createBitmap(rows, 0, 0, width, height);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
            sender.sendScreenFrame(width, height, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.w("ScreenCast", "frame: " + e);
        } finally {
            image.close();
        }
    }
}
