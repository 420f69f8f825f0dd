package androidx.credentials;

import android.content.pm.SigningInfo;
import android.credentials.ClearCredentialStateException;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.RemoteEntry;

/**
 * Static factories and setters for the platform credential framework.
 */
public final class c_2 {

    /**
     * Creates a {@linkplain ClearCredentialStateException}.
     */
    public static ClearCredentialStateException a(
            String errorType, String errorMessage) {
        // Both strings reach the platform exception unchanged, with the error type first.
        return new ClearCredentialStateException(errorType, errorMessage);
    }

    /**
     * Sets the remote credential entry of a begin-get response builder.
     */
    public static void i(
            BeginGetCredentialResponse.Builder builder,
            RemoteEntry entry) {
        // A builder holds one remote entry, so a later call replaces the earlier one.
        builder.setRemoteCredentialEntry(entry);
    }

    /**
     * Creates a {@linkplain CallingAppInfo}.
     */
    public static CallingAppInfo g(String packageName,
                                   SigningInfo signingInfo,
                                   String origin) {
        // The arguments keep the constructor's order: package name, signing info, then origin.
        return new CallingAppInfo(packageName, signingInfo, origin);
    }

    public static void h() {
    }
}
