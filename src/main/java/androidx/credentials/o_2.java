package androidx.credentials;

import android.app.slice.Slice;
import android.credentials.GetCredentialException;
import android.os.Bundle;
import android.service.credentials.RemoteEntry;

/**
 * Static factories for the platform credential framework.
 */
public final class o_2 {

    /**
     * Creates a platform get-credential request builder from the given data.
     */
    public static android.credentials.GetCredentialRequest.Builder f(
            Bundle requestData) {
        // Only the request data is given here; options and the origin are added to the builder
        // later.
        return new android.credentials.GetCredentialRequest.Builder(requestData);
    }

    /**
     * Creates a {@linkplain GetCredentialException}.
     */
    public static GetCredentialException e(String errorType,
                                           String message) {
        // Both strings reach the exception unchanged, with the error type first.
        return new GetCredentialException(errorType, message);
    }

    /**
     * Creates a remote entry for the given slice.
     */
    public static RemoteEntry h(Slice slice) {
        // The slice is passed on as is and becomes the remote entry's content.
        return new RemoteEntry(slice);
    }
}
