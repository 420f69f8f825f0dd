// Stand-in for kotlin-stdlib's Result helpers under the name app.coroutine.bridge uses; it hands on
// to kotlin-stdlib, whose failure results hold their exception.
package results;

import kotlin.ResultKt;

public final class ResultUtils {
    /** Throws the exception of a failure result; any other value passes. */
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
