package androidx.credentials;

import android.service.credentials.BeginGetCredentialResponse;

/**
 * Static factory for begin-get credential response builders.
 */
public final class BeginGetResponseFactory {

    /**
     * Returns a new begin-get credential response builder.
     */
    public static BeginGetCredentialResponse.Builder d() {
        // Each call returns a fresh builder with nothing set on it.
        return new BeginGetCredentialResponse.Builder();
    }
}
