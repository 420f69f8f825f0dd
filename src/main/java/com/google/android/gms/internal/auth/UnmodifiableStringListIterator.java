/*
 * Wraps a ListIterator over the field a of an UnmodifiableStringList and forwards every read to
 * it. Position queries pass straight through, while next and previous cast each element to String.
 * Index values are those of the inner iterator, so nextIndex and previousIndex match positions in
 * the backing list.
 */
package com.google.android.gms.internal.auth;

import java.util.ListIterator;

/**
 * Read-only list iterator over the strings of an UnmodifiableStringList.
 */
public final class UnmodifiableStringListIterator implements ListIterator {
    public final ListIterator a;

    /**
     * The cursor starts at index, as in List.listIterator(index), over the backing list of the
     * UnmodifiableStringList.
     */
    public UnmodifiableStringListIterator(UnmodifiableStringList list, int index) {
        this.a = list.a.listIterator(index);
    }

    @Override
    public final boolean hasNext() {
        return this.a.hasNext();
    }

    @Override
    public final boolean hasPrevious() {
        return this.a.hasPrevious();
    }

    @Override
    public final Object next() {
        // Each element is cast to String, so a non-string element in the backing list fails here
        // with ClassCastException.
        return (String) this.a.next();
    }

    @Override
    public final int nextIndex() {
        // nextIndex and previousIndex always differ by one; for example, after starting at index 2
        // and calling next once, they return 3 and 2.
        return this.a.nextIndex();
    }

    @Override
    public final Object previous() {
        // previous casts like next, so walking backward over a non-string element fails in the
        // same way.
        return (String) this.a.previous();
    }

    @Override
    public final int previousIndex() {
        return this.a.previousIndex();
    }

    /**
     * All three mutators throw, so the backing list can only be read through this iterator.
     */
    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
