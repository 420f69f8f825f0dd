// Stand-in for firebase-common's DelegatingScheduledFuture and its completer (package-private in
// com.google.firebase.concurrent) under the names GravityTask uses: owner is the future that the
// completer completes.
package async;

import java.util.concurrent.CompletableFuture;

public final class CompletionTask {
    public static final class ResultHolder {
        public final CompletableFuture<Object> owner;

        public ResultHolder(CompletableFuture<Object> owner) {
            this.owner = owner;
        }
    }
}
