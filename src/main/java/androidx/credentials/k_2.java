package androidx.credentials;

import android.service.credentials.Action;
import android.service.credentials.BeginGetCredentialResponse;

/**
 * Static setters for the platform credential framework.
 */
public final class k_2 {

    /**
     * Makes the request always send the calling app's information to the
     * provider and returns the result of the setter.
     */
    public static android.credentials.CreateCredentialRequest.Builder a(
            android.credentials.CreateCredentialRequest.Builder builder) {
        // Returns what the setter returns, so callers can keep chaining on the builder.
        return builder.setAlwaysSendAppInfoToProvider(true);
    }

    /**
     * Adds an authentication action to a begin-get response builder.
     */
    public static void f(
            BeginGetCredentialResponse.Builder builder,
            Action entry) {
        // Adds the entry as an authentication action, not as a plain action.
        builder.addAuthenticationAction(entry);
    }
}
