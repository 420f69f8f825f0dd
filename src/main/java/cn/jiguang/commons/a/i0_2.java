/*
 * Wrappers for silent channels and immediate audio focus: h removes a channel's sound, c turns off
 * delayed focus gain, and e does nothing.
 */
package cn.jiguang.commons.a;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

/**
 * Static wrappers around platform notification-channel and audio-focus calls.
 */
public final class i0_2 {

    public static void e() {
    }

    public static void h(NotificationChannel channel) {
        // No sound at all.
        channel.setSound(null, null);
    }

    /**
     * Returns the same builder so the call can be chained.
     */
    public static AudioFocusRequest.Builder c(AudioFocusRequest.Builder builder) {
        // No focus listener is set, so the request is granted or refused at once, never delayed.
        return builder.setAcceptsDelayedFocusGain(false);
    }
}
