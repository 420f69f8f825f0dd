/*
 * Predicate that is true when its argument starts with the stored prefix. The argument is cast to
 * String, so any other type throws ClassCastException.
 */
package app.call;

import java.util.function.Predicate;

public final class PrefixPredicate implements Predicate {
    public final String prefix;

    public PrefixPredicate(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean test(Object obj) {
        return ((String) obj).startsWith(this.prefix);
    }
}
