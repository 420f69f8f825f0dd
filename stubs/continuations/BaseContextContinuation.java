// Stand-in for kotlin-stdlib's ContinuationImpl under the name app.coroutine.bridge uses: a
// continuation step that runs in the context it is given.
package continuations;

import coroutines.Continuation;
import coroutines.CoroutineContext;

public abstract class BaseContextContinuation extends BaseContinuation {
    private final CoroutineContext context;

    public BaseContextContinuation(Continuation completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return this.context;
    }
}
