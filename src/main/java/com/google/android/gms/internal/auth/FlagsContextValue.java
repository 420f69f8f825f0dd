/*
 * Immutable value pairing a context with an optional c2_2, exposed through the accessors a() and
 * b() that FlagsContext declares. Equality, hashing and the text form are all derived from these
 * two values. equals, hashCode and toString read the context without a null check, so it must not
 * be null; b may be.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;

import javax.annotation.Nullable;

public final class FlagsContextValue extends FlagsContext {
    public final Context a;
    public final c2_2 b;

    public FlagsContextValue(Context context, @Nullable c2_2 supplier) {
        this.a = context;
        this.b = supplier;
    }

    @Override
    final public Context a() {
        return this.a;
    }

    @Override
    @Nullable
    final public c2_2 b() {
        return this.b;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any FlagsContext with equal accessor values counts as equal, not only a FlagsContextValue.
        if (obj instanceof FlagsContext) {
            FlagsContext other = (FlagsContext) obj;
            // The context is compared with equals; b matches when both are null or b.equals holds.
            if (this.a.equals(other.a())
                    && (this.b == null ? other.b() == null : this.b.equals(other.b()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.a.hashCode();
        // Combines both hashes with the multiplier 1000003, as (h(a) ^ 1000003) * 1000003 ^ h(b),
        // where an absent b hashes to 0. This must stay consistent with equals, which compares the
        // same two fields.
        return ((hashCode ^ 1000003) * 1000003) ^ (this.b == null ? 0 : this.b.hashCode());
    }

    @Override
    public final String toString() {
        String obj = this.a.toString();
        // String.valueOf prints an absent b as "null".
        String obj2 = String.valueOf(this.b);
        StringBuilder sb = new StringBuilder();
        sb.append("FlagsContext{context=");
        sb.append(obj);
        // The string labels field b as hermeticFileOverrides.
        sb.append(", hermeticFileOverrides=");
        sb.append(obj2);
        sb.append("}");
        return sb.toString();
    }
}
