// Stands in for the WebRTC engine (org.webrtc): a microphone source; no sound.
package org.webrtc;

public class AudioSource extends MediaSource {}
