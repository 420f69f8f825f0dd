/*
 * i releases audio focus held under the same request object and returns the platform's result
 * code.
 */
package cn.jiguang.commons.a;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Static wrapper around a platform audio-focus call.
 */
public final class e0_2 {

    public static int i(AudioManager manager, AudioFocusRequest request) {
        return manager.abandonAudioFocusRequest(request);
    }
}
