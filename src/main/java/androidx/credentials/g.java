package androidx.credentials;

import android.app.slice.Slice;
import android.service.credentials.BeginCreateCredentialResponse;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CredentialEntry;

/**
 * Static factories and setters for the platform credential framework.
 */
public final class g {

    /**
     * Creates a begin-create credential response builder.
     */
    public static BeginCreateCredentialResponse.Builder c() {
        // Each call returns a new, empty builder, so nothing is shared between calls.
        return new BeginCreateCredentialResponse.Builder();
    }

    /**
     * Creates a credential entry for the given option and slice.
     */
    public static CredentialEntry d(BeginGetCredentialOption option,
                                    Slice slice) {
        // The option comes before the slice, matching the constructor.
        return new CredentialEntry(option, slice);
    }

    /**
     * Adds an action to a begin-get response builder.
     */
    public static void h(BeginGetCredentialResponse.Builder builder,
                         android.service.credentials.Action entry) {
        // Appends a plain action, and actions added earlier stay on the builder.
        builder.addAction(entry);
    }
}
