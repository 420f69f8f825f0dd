// Stand-in for firebase-messaging's WithinAppServiceBinder.IntentHandler (package-private) under the
// name DispatchRunnable uses.
package intents;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public interface IntentHandler {
    Task<Void> handle(Intent intent);
}
