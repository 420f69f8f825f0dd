// Stands in for the WebRTC engine (org.webrtc): a video source passes captured frames to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {}

        @Override
        public void onCapturerStopped() {}

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) for (VideoSink sink : track.sinks) sink.onFrame(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
