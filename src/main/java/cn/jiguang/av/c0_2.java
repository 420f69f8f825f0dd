/*
 * d starts an AudioFocusRequest builder; the caller still sets any further options and calls build
 * before requesting focus.
 */
package cn.jiguang.av;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Static wrappers around platform audio-focus calls.
 */
public final class c0_2 {

    public static AudioFocusRequest.Builder d() {
        // Transient focus, as the pre-26 request asks for.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
}
