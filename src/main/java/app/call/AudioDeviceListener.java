/*
 * Forwards both audio-device attach and detach callbacks to the same static reapplyAudioRoute call
 * on the held controller. The device arrays are ignored, so every change re-evaluates the whole
 * route.
 */
package app.call;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import dev.peldenex.gravity.call.WebRtcMediaController;

/** Re-applies the audio route when an audio device is attached or detached. */
public final class AudioDeviceListener extends AudioDeviceCallback {
    /**
     * This is the controller whose route is re-applied on each device change.
     */
    public final WebRtcMediaController audioRouter;

    public AudioDeviceListener(WebRtcMediaController audioRouter) {
        super();
        this.audioRouter = audioRouter;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        WebRtcMediaController.reapplyAudioRoute(this.audioRouter);
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        WebRtcMediaController.reapplyAudioRoute(this.audioRouter);
    }
}
