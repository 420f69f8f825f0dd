// Stand-in for kotlin-stdlib's Continuation under the name app.coroutine.bridge uses.
package coroutines;

public interface Continuation {
    CoroutineContext getContext();
}
