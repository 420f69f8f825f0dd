// Stands in for the WebRTC engine (org.webrtc): log severities.
package org.webrtc;

public class Logging {
    /**
     * Only LS_INFO; WebRTC also has verbose, warning, error and none.
     */
    public enum Severity { LS_INFO }
}
