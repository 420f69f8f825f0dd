package app.coroutine.bridge;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

/**
 * A continuation with an empty context. Its step throws if the result is a
 * failure and otherwise returns the result unchanged.
 */
public final class ResultContinuation extends BaseContinuationImpl {

    public ResultContinuation(final Continuation cont) {
        super(cont);
    }

    @Override
    public final CoroutineContext getContext() {
        // The context is always the empty one, so code resumed through this continuation finds no
        // context elements.
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure result throws here and never reaches the return; any other result passes
        // through unchanged.
        ResultKt.throwOnFailure(result);
        return result;
    }
}
