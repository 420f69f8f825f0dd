/*
 * Computes a value once, lazily. The first D() call runs the delegate a under the lock and stores
 * the result in b; later calls return b without locking.
 */
package com.google.android.gms.internal.auth;

import javax.annotation.CheckForNull;

/**
 * Supplier that caches its delegate's value and then replaces the delegate with e2_2.a.
 */
public final class MemoizingSupplier implements c2_2 {
    /**
     * Volatile so the unlocked check in D() sees the sentinel only after b is written.
     */
    public volatile c2_2 a;
    @CheckForNull
    public Object b;

    @Override
    final public Object D() {
        c2_2 supplier = this.a;
        c2_2 supplier2 = e2_2.a;
        // e2_2.a marks the value as done. Swapping it in drops the reference to the original
        // supplier after one call.
        if (supplier != supplier2) {
            synchronized (this) {
                // Re-checked under the lock so that two racing callers run the delegate only once.
                if (this.a != supplier2) {
                    Object result = this.a.D();
                    // b is written before the volatile a, so a reader that sees e2_2.a also sees
                    // b. If the delegate throws, a is unchanged and the next call tries again.
                    this.b = result;
                    this.a = supplier2;
                    return result;
                }
            }
        }
        return this.b;
    }

    @Override
    public final String toString() {
        Object obj = this.a;
        // Before the first call the text shows the delegate; afterwards it shows the stored
        // result.
        return cn.jpush.android.ac.f_2.a("Suppliers.memoize(",
                String.valueOf(obj == e2_2.a
                ? cn.jpush.android.ac.f_2.a("<supplier that returned ", String.valueOf(this.b), ">") : obj), ")");
    }

}
