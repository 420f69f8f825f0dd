package app.coroutine.bridge;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * A continuation that runs in the given context. Its step throws if the
 * result is a failure and otherwise returns the result unchanged.
 */
public final class ContextResultContinuation extends ContinuationImpl {

    public ContextResultContinuation(final Continuation _cont,
                                     final CoroutineContext context) {
        // The context goes to the base class, which answers context lookups for this continuation.
        super(_cont, context);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure result throws here and never reaches the return; any other result passes
        // through unchanged.
        ResultKt.throwOnFailure(result);
        return result;
    }
}
