package app.coroutine.bridge;

import continuations.BaseContinuation;
import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.EmptyContext;
import results.ResultUtils;

/**
 * A continuation with an empty context. Its step throws if the result is a
 * failure and otherwise returns the result unchanged.
 */
public final class ResultContinuation extends BaseContinuation {

    //region - CONSTRUCTOR
    public ResultContinuation(final Continuation cont) {
        super(cont);
    }
    //endregion

    //region - IMPLEMENTATION
    @Override
    public final CoroutineContext getContext() {
        // The context is always the empty one, so code resumed through this continuation finds no
        // context elements.
        return EmptyContext.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failure result throws here and never reaches the return; any other result passes
        // through unchanged.
        ResultUtils.throwOnFailure(result);
        return result;
    }
    //endregion
}
