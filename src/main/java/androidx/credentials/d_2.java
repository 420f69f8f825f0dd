package androidx.credentials;

import android.app.slice.Slice;
import android.os.Bundle;
import android.service.credentials.Action;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.CallingAppInfo;

/**
 * Static factories and setters for the platform credential framework.
 */
public final class d_2 {

    /**
     * Creates a platform create-credential request builder.
     */
    public static android.credentials.CreateCredentialRequest.Builder a(
            Bundle requestData, String type,
            Bundle candidateQueryData) {
        // The builder takes the type first, so the order differs from this method's: (type,
        // requestData, candidateQueryData).
        return new android.credentials.CreateCredentialRequest.Builder(type, requestData, candidateQueryData);
    }

    public static void e() {
    }

    /**
     * Creates a begin-create credential request.
     */
    public static BeginCreateCredentialRequest d(
            String type, Bundle data, CallingAppInfo info) {
        // The arguments keep the constructor's order: type, data, then calling app info.
        return new BeginCreateCredentialRequest(type, data, info);
    }

    /**
     * Creates an {@linkplain Action action} for the given slice.
     */
    public static Action c(Slice slice) {
        // The slice is passed on as is and becomes the action's content.
        return new Action(slice);
    }

    /**
     * Adds a credential option to a get-credential request builder.
     */
    public static void f(
            android.credentials.GetCredentialRequest.Builder builder,
            android.credentials.CredentialOption option) {
        // Each call appends one more option, and options added earlier stay on the builder.
        builder.addCredentialOption(option);
    }
}
