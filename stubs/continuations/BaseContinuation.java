// Stand-in for kotlin-stdlib's BaseContinuationImpl under the name app.coroutine.bridge uses: a
// continuation step, made with the continuation it completes.
package continuations;

import coroutines.Continuation;

public abstract class BaseContinuation implements Continuation {
    public final Continuation completion;

    public BaseContinuation(Continuation completion) {
        this.completion = completion;
    }

    /** Runs the step with the result it was resumed with. */
    public abstract Object invokeSuspend(Object result);
}
