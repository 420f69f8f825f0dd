/*
 * Client for the auth service API: it keeps the static API descriptor, built with
 * GoogleAuthServiceClientBuilder, and a named logger. Its static helper a settles a
 * TaskCompletionSource from a Status and a result. The helper uses the try-set calls, so a task
 * that is already complete gets a logged warning instead of an exception.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.Parcelable;

import com.google.android.gms.auth.zzd;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.tasks.TaskCompletionSource;

import app.gravity.GravityUtils;

public final class c_2 extends com.google.android.gms.common.api.g {
    public static final com.google.android.gms.common.api.a_2 a = new com.google.android.gms.common.api.a_2("GoogleAuthService.API", new GoogleAuthServiceClientBuilder(), new com.google.android.gms.common.api.a_2.g());
    public static final Logger b = zzd.zza("GoogleAuthServiceClient");

    public c_2(Context context, com.google.android.gms.common.api.a_2 api, com.google.android.gms.common.api.a_2.d_2 options, com.google.android.gms.common.api.g.a_2 settings) {
        super(context, api, options, settings);
    }

    /**
     * Completes the task from a Status. When status.isSuccess() holds, the parcelable becomes the
     * result; otherwise the status is turned into an exception.
     */
    public static void a(Status status, Parcelable parcelable, TaskCompletionSource completer) {
        boolean completed;
        if (status.isSuccess()) {
            completed = completer.trySetResult(parcelable);
        } else {
            completed = completer.trySetException(GravityUtils.Companion.toApiException(status));
        }
        // Both trySet calls return false when the task already holds a result or an exception, for
        // example when a callback fires twice, and that case is only logged.
        if (!completed) {
            Object[] args = new Object[0];
            b.w("The task is already complete.", args);
        }
    }
}
