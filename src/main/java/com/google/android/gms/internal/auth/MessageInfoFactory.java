/*
 * Singleton lookup that builds message info for g3_2 subclasses. b reports whether a class is
 * supported, and a obtains the info through g3_2.a(...).h(3), throwing an unchecked exception
 * otherwise.
 */
package com.google.android.gms.internal.auth;

public final class MessageInfoFactory implements b4_2 {
    /**
     * Shared instance; the class has no other fields.
     */
    public static final MessageInfoFactory a = new MessageInfoFactory();

    @Override
    final public boolean b(Class type) {
        return g3_2.class.isAssignableFrom(type);
    }

    @Override
    public final a4_2 a(Class cls) {
        // Only g3_2 subclasses are accepted, matching b().
        if (g3_2.class.isAssignableFrom(cls)) {
            try {
                // Any failure is wrapped so callers get one unchecked exception naming the class.
                return (a4_2) g3_2.a(cls.asSubclass(g3_2.class)).h(3);
            } catch (Exception e) {
                throw new RuntimeException("Unable to get message info for ".concat(cls.getName()), e);
            }
        } else {
            throw new IllegalArgumentException("Unsupported message type: ".concat(cls.getName()));
        }
    }

}
