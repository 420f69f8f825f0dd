// Stand-in for kotlin-stdlib's EmptyCoroutineContext under the name app.coroutine.bridge uses: the
// context with no elements.
package coroutines;

public final class EmptyContext implements CoroutineContext {
    public static final EmptyContext INSTANCE = new EmptyContext();
}
