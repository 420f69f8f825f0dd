/*
 * Groups three untyped, final references so that a single object can carry them to the ring
 * screen's avatar code.
 */
package androidx.credentials.playservices.controllers.CreateRestoreCredential;

/** The ring screen's avatar targets: the activity (a), the photo view (b) and the initials (c). */
public final class AvatarTargets {
    public final Object a;
    public final Object b;
    public final Object c;

    public AvatarTargets(Object a, Object b, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
