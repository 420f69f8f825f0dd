// Stand-in for androidx.savedstate's SavedStateRegistry under its R8 name, as
// app.gravity.StartStopObserver uses it: f is whether saving state is allowed.
package androidx.savedstate;

public final class a_2 {
    public boolean f;
}
