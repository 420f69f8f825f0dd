package androidx.credentials;

import android.service.credentials.BeginCreateCredentialResponse;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CredentialEntry;
import android.service.credentials.RemoteEntry;

/**
 * Static setters for the platform credential framework.
 */
public final class l_2 {

    /**
     * Sets the origin of a create-credential request builder.
     */
    public static void e(
            android.credentials.CreateCredentialRequest.Builder builder,
            String origin) {
        // A later call on the same builder replaces this origin.
        builder.setOrigin(origin);
    }

    /**
     * Sets the remote create entry of a begin-create response builder.
     */
    public static void f(
            BeginCreateCredentialResponse.Builder builder,
            RemoteEntry entry) {
        // A builder holds one remote create entry, so a later call replaces the earlier one.
        builder.setRemoteCreateEntry(entry);
    }

    /**
     * Adds a credential entry to a begin-get response builder.
     */
    public static void g(
            BeginGetCredentialResponse.Builder builder,
            CredentialEntry entry) {
        // Appends the entry, and entries added earlier stay on the builder.
        builder.addCredentialEntry(entry);
    }
}
