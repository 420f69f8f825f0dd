// Stand-in for a Play services task callback binder (auth-base) under its R8 name: Play services
// answers through it to complete the task. Play services cannot be bound here, so nothing calls it.
package com.google.android.gms.internal.auth;

import android.os.Binder;

import tasks.TaskResultSource;

public final class j6 extends Binder {
    public final TaskResultSource a;

    public j6(TaskResultSource task) {
        this.a = task;
    }
}
