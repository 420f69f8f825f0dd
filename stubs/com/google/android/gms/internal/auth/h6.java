// Stand-in for a Play services task callback binder (auth-base) under its R8 name: Play services
// answers through it to complete the task. Play services cannot be bound here, so nothing calls it.
package com.google.android.gms.internal.auth;

import android.os.Binder;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class h6 extends Binder {
    public final TaskCompletionSource a;

    public h6(TaskCompletionSource task) {
        this.a = task;
    }
}
