/*
 * Builds platform credential objects through static calls and keeps no state. d hands back a
 * CredentialOption builder rather than a finished option, so the caller still sets any further
 * fields and then calls build. f returns a finished BeginGetCredentialOption directly. Neither
 * method checks its bundles or strings before passing them to the platform constructors.
 */
package androidx.credentials;

import android.os.Bundle;
import android.service.credentials.BeginGetCredentialOption;

/**
 * Static factories for platform credential options.
 */
public final class CredentialOptionFactory {

    /**
     * Creates a platform credential option builder.
     */
    public static android.credentials.CredentialOption.Builder d(Bundle requestData,
                                                                  String type, Bundle candidateQueryData) {
        // The builder takes the type first, so the order differs from this method's: (type,
        // requestData, candidateQueryData).
        return new android.credentials.CredentialOption.Builder(type, requestData, candidateQueryData);
    }

    /**
     * Creates a begin-get credential option.
     */
    public static BeginGetCredentialOption f(String id,
                                             String type,
                                             Bundle candidateQueryData) {
        // The arguments keep the constructor's order: id, type, then candidate query data.
        return new BeginGetCredentialOption(id, type, candidateQueryData);
    }

    public static void j() {
    }

    public static void k() {
    }
}
