// Stands in for the WebRTC engine (org.webrtc): the capture texture's helper; holds no texture.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // Starts no thread and makes no texture, unlike the real create, which starts a thread
        // with that name.
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
