// Stand-in for firebase-common's CustomThreadFactory (package-private in
// com.google.firebase.concurrent) under the name DispatchRunnable uses: the priority and StrictMode
// policy that its threads run with.
package concurrent;

import android.os.StrictMode;

public final class PriorityRunnable {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityRunnable(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }
}
