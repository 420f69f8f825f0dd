/*
 * Wraps an iterator taken from the field a of an UnmodifiableStringList so the list can only be
 * read through it: hasNext and next forward to that iterator.
 */
package com.google.android.gms.internal.auth;

import java.util.Iterator;

/**
 * Read-only iterator over the strings of an UnmodifiableStringList.
 */
public final class UnmodifiableStringIterator implements Iterator {

    public final Iterator a;

    public UnmodifiableStringIterator(UnmodifiableStringList list) {
        // The inner iterator is created once, here, so this wrapper walks from the first element
        // and every call only forwards to it.
        this.a = list.a.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.a.hasNext();
    }

    @Override
    public final Object next() {
        // Elements are cast to String. remove throws, so the backing list cannot change through
        // this iterator.
        return (String) this.a.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
