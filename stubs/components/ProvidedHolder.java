// Stand-in for Firebase's OptionalProvider (package-private in firebase-components) under the name
// BackgroundTask's merged provide() step uses: the provider once set, and the handler waiting for it.
package components;

public class ProvidedHolder {
    /** The value before provide() runs. */
    public static final Object UNSET = new Object();

    public volatile Object value = UNSET;
    public Object pending;
}
