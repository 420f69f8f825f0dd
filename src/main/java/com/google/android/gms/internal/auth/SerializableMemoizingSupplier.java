/*
 * Computes the delegate a's D() result once and then serves it from c. The volatile flag b records
 * whether c is filled. Because b and c are transient, neither is written when the object is
 * serialized, so a copy read back starts with b false and calls a again on its first D().
 */
package com.google.android.gms.internal.auth;

import java.io.Serializable;

import javax.annotation.CheckForNull;

/**
 * Supplier that caches the first value returned by its delegate.
 */
public final class SerializableMemoizingSupplier implements c2_2, Serializable {
    public final c2_2 a;
    public transient volatile boolean b;
    @CheckForNull
    public transient Object c;

    @Override
    final public Object D() {
        // b is volatile and set only after c, so a reader that sees b true also sees c.
        if (!b) {
            synchronized (this) {
                boolean done = this.b;
                // This is checked again under the lock, so the delegate runs at most once even
                // with concurrent callers. If the delegate throws, b stays false and the next call
                // tries again.
                if (!done) {
                    Object result = this.a.D();

                    this.c = result;
                    this.b = true;

                    return result;
                }
            }
        }
        return c;
    }

    @Override
    public final String toString() {
        // Before the first successful D() this prints a's own toString, and afterwards it prints
        // the cached value, so printing never triggers a computation.
        return cn.jpush.android.ac.f_2.a("Suppliers.memoize(",
                (b ? cn.jpush.android.ac.f_2.a("<supplier that returned ", String.valueOf(c), ">") : a).toString(), ")");
    }

    public SerializableMemoizingSupplier(c2_2 supplier) {
        this.a = supplier;
    }
}
