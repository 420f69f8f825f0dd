/*
 * Immutable snapshot of one remote participant's mic, camera and screen flags and the name of its
 * screen track. Every field is final, so a change needs a new instance.
 */
package dev.peldenex.gravity.call;

/**
 * A remote participant's last announced media (call_media); screenTrack is null when none is
 * named.
 */
public final class PeerMediaState {
    public final boolean mic;
    public final boolean cam;
    public final boolean screen;
    public final String screenTrack;

    public PeerMediaState(boolean mic, boolean cam, boolean screen, String screenTrack) {
        this.mic = mic;
        this.cam = cam;
        this.screen = screen;
        this.screenTrack = screenTrack;
    }
}
