// Stand-in for protobuf-lite's GeneratedMessageLite under its R8 name. A new message is mutable
// until d() marks it immutable.
package com.google.android.gms.internal.auth;

import java.lang.reflect.Method;

public abstract class g3_2<MessageType, BuilderType> {
    /** The unknown fields, or null. */
    public a5_2 zzc;
    private boolean mutable = true;

    /** The default instance of a message class: a new message with no field set. */
    public static g3_2 a(Class<? extends g3_2> type) throws ReflectiveOperationException {
        // Makes a new, mutable message on each call, where protobuf-lite returns one shared,
        // immutable default instance per class.
        return type.getDeclaredConstructor().newInstance();
    }

    /** Runs one of the generated message's methods: 3 gives its message info, 4 a new message, 5 a
     * new builder. */
    public abstract Object h(int method);

    public final boolean g() {
        return this.mutable;
    }

    /** A new, mutable message of this type. */
    public final g3_2 b() {
        return (g3_2) h(4);
    }

    public final void d() {
        this.mutable = false;
    }

    /** Calls a no-argument accessor of the message. */
    public static Object c(Method method, Object message) {
        try {
            return method.invoke(message);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Couldn't use Java reflection to implement protocol message reflection.", e);
        }
    }
}
