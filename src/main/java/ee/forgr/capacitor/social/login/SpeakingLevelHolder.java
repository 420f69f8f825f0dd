/*
 * Wraps the single object a, which PeerStatsPoller passes on to AudioLevelTask.
 */
package ee.forgr.capacitor.social.login;

/** Holds the engine's speaking-level listener for one audio-level poll of a peer. */
public final class SpeakingLevelHolder {
    public final Object a;

    public SpeakingLevelHolder(Object a) {
        this.a = a;
    }
}
