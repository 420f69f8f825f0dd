package androidx.credentials;

import android.service.credentials.BeginGetCredentialRequest;

/**
 * Static factory for begin-get credential request builders.
 */
public final class BeginGetRequestFactory {

    /**
     * Returns a new begin-get credential request builder.
     */
    public static BeginGetCredentialRequest.Builder b() {
        // Each call returns a fresh builder with nothing set on it.
        return new BeginGetCredentialRequest.Builder();
    }
}
