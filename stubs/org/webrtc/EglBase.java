// Stands in for the WebRTC engine (org.webrtc): an EGL context handle; nothing is drawn.
package org.webrtc;

public interface EglBase {
    interface Context {}

    /**
     * Empty here; WebRTC's CONFIG_PLAIN lists EGL attributes.
     */
    int[] CONFIG_PLAIN = {};

    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }

    Context getEglBaseContext();

    default void release() {}
}
