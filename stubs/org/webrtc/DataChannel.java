// Stands in for the WebRTC engine (org.webrtc): a data channel; the project opens none.
package org.webrtc;

public class DataChannel {}
