package androidx.credentials.playservices;

/** Holds the media controller that a default-network change reports to. */
public final class n_2 {
    public final Object a;

    public n_2(Object a) {
        this.a = a;
    }
}
