// Stand-in for Play services' TaskCompletionSource under the name app.gravity and app.net use; it
// hands on to the real class.
package tasks;

import com.google.android.gms.tasks.TaskCompletionSource;

public class TaskCompletion extends TaskCompletionSource<Object> {}
