// Stand-in for kotlin-stdlib's CoroutineContext under the name app.coroutine.bridge uses: only the
// type is used.
package coroutines;

public interface CoroutineContext {}
