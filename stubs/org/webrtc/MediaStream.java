// Stands in for the WebRTC engine (org.webrtc): a Plan B stream, never reported in Unified Plan.
package org.webrtc;

public class MediaStream {}
