// Stands in for the WebRTC engine (org.webrtc): a screen capturer; it starts no MediaProjection.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends VideoCapturer {
    public final MediaProjection.Callback mediaProjectionCallback;

    /**
     * Ignores the permission result, which the real capturer keeps to get its MediaProjection.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }
}
