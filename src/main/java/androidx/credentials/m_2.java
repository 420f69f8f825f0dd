package androidx.credentials;

import android.credentials.CreateCredentialException;
import android.os.Bundle;
import android.service.credentials.BeginCreateCredentialResponse;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateEntry;

/**
 * Static factories and setters for the platform credential framework.
 */
public final class m_2 {

    /**
     * Adds a create entry to a begin-create response builder.
     */
    public static void h(
            BeginCreateCredentialResponse.Builder builder,
            CreateEntry entry) {
        // Appends the entry, and entries added earlier stay on the builder.
        builder.addCreateEntry(entry);
    }

    /**
     * Sets the calling app's information of a begin-get request builder.
     */
    public static void i(
            BeginGetCredentialRequest.Builder builder,
            CallingAppInfo info) {
        // A later call replaces the calling app info set before on this builder.
        builder.setCallingAppInfo(info);
    }

    /**
     * Creates a platform clear-credential-state request.
     */
    public static android.credentials.ClearCredentialStateRequest a(
            Bundle data) {
        // The bundle goes to the request unchanged.
        return new android.credentials.ClearCredentialStateRequest(data);
    }

    /**
     * Creates a {@linkplain CreateCredentialException}.
     */
    public static CreateCredentialException b(String type,
                                              String message) {
        // Both strings reach the exception unchanged, with the type first.
        return new CreateCredentialException(type, message);
    }
}
