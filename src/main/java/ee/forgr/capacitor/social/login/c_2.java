package ee.forgr.capacitor.social.login;

/** Holds the engine's speaking-level listener for one audio-level poll of a peer. */
public final class c_2 {
    public final Object a;

    public c_2(Object a) {
        this.a = a;
    }
}
