// Stand-in for a Play services task callback binder as app.gravity uses it: Play services
// answers through it to complete the task. Play services cannot be bound here, so nothing calls it.
package remote;

import android.os.Binder;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Unlike the Play services callback, transactions to this binder never complete the task.
 */
public final class TaskCallback extends Binder {
    public final TaskCompletionSource<Object> task;

    public TaskCallback(TaskCompletionSource<Object> task) {
        this.task = task;
    }
}
