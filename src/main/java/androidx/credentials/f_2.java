package androidx.credentials;

import android.os.Bundle;
import android.service.credentials.BeginGetCredentialOption;

/**
 * Static factories and setters for the platform credential framework.
 */
public final class f_2 {

    /**
     * Creates a begin-get credential option with empty candidate query data.
     */
    public static BeginGetCredentialOption c(String id,
                                             String type) {
        // Uses the shared, immutable Bundle.EMPTY, so the option carries no candidate query data.
        return new BeginGetCredentialOption(id, type, Bundle.EMPTY);
    }

    /**
     * Sets the origin of a get-credential request builder.
     */
    public static void h(android.credentials.GetCredentialRequest.Builder builder,
                         String origin) {
        // A later call on the same builder replaces this origin.
        builder.setOrigin(origin);
    }

    public static void g() {
    }
}
