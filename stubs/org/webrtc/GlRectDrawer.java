// Stands in for the WebRTC engine (org.webrtc): the default drawer; nothing is drawn.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {}
