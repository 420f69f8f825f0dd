/*
 * Generic message builder that holds an immutable default instance a and a working instance b
 * created from it by b(). clone asks the default instance for a fresh builder through h(5) and
 * gives it this builder's working instance. When g() reports that instance as mutable, clone first
 * runs the k4_2.c schema's c on it and then calls d() before sharing it.
 */
package com.google.android.gms.internal.auth;

public class e3_2<MessageType extends g3_2<MessageType, BuilderType>, BuilderType extends e3_2<MessageType, BuilderType>> extends h2_2<MessageType, BuilderType> {
    public g3_2 b;
    public final g3_2 a;

    public e3_2(q5_2 defaultInstance) {
        this.a = defaultInstance;
        // The error text names a default instance for which g() holds as mutable, so such an
        // instance is rejected.
        if (defaultInstance.g()) {
            throw new IllegalArgumentException("Default instance must be immutable.");
        }
        this.b = defaultInstance.b();
    }

    @Override
    final public Object clone() {
        e3_2 builder = (e3_2) this.a.h(5);
        g3_2 result;
        if (!this.b.g()) {
            result = this.b;
        } else {
            g3_2 current = this.b;
            // getClass works as a null check here, so a null working instance throws at this
            // point.
            current.getClass();
            k4_2.c.a(current.getClass()).c(current);
            current.d();
            result = this.b;
        }
        builder.b = result;
        return builder;
    }
}
