// Stand-in for firebase-common's DelegatingScheduledFuture and its completer (package-private in
// com.google.firebase.concurrent) under the names GravityTask uses: owner is the future that the
// completer completes.
package async;

import futures.TaskCompletion;

public final class CompletionTask {
    public static final class ResultHolder {
        public final TaskCompletion owner;

        public ResultHolder(TaskCompletion owner) {
            this.owner = owner;
        }
    }
}
