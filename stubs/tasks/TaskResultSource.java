// Stand-in for Play services' TaskCompletionSource under the name the gms.internal.auth fragments
// use; it hands on to the real class.
package tasks;

import com.google.android.gms.tasks.TaskCompletionSource;

public class TaskResultSource extends TaskCompletionSource<Object> {}
