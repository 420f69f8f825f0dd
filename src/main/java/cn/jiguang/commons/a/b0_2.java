/*
 * Each method forwards a single platform call: h sets a channel description, j sets its group id,
 * and e requests audio focus with a prepared request.
 */
package cn.jiguang.commons.a;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Static wrappers around platform notification-channel and audio-focus calls.
 */
public final class b0_2 {

    public static void h(String description, NotificationChannel channel) {
        channel.setDescription(description);
    }

    public static void j(String group, NotificationChannel channel) {
        channel.setGroup(group);
    }

    /**
     * Returns the platform result code, such as AUDIOFOCUS_REQUEST_GRANTED.
     */
    public static int e(AudioManager manager, AudioFocusRequest request) {
        return manager.requestAudioFocus(request);
    }
}
