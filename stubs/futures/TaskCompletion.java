// Stand-in for firebase-common's DelegatingScheduledFuture (package-private in
// com.google.firebase.concurrent) under the name GravityTask's merged lambda uses; it hands on to
// java.util.concurrent's CompletableFuture (complete, completeExceptionally).
package futures;

import java.util.concurrent.CompletableFuture;

public class TaskCompletion extends CompletableFuture<Object> {}
