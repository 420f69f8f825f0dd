// Stands in for the WebRTC engine (org.webrtc): an encoder; it encodes nothing.
package org.webrtc;

/**
 * Declares none of the real encoder's methods.
 */
public interface VideoEncoder {}
