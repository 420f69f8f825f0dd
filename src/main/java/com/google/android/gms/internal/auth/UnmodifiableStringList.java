/*
 * Exposes the n3_2 held in a as a read-only, random-access List of strings. get reads through a,
 * size reads a.b, and both iterator methods return the read-only wrappers. Since AbstractList's
 * add, set and remove are not overridden, they throw UnsupportedOperationException.
 */
package com.google.android.gms.internal.auth;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A List view of the strings held in a. Its iterators reject changes.
 */
@Deprecated
public final class UnmodifiableStringList
        extends AbstractList
        implements o3_2, RandomAccess {

    public final n3_2 a;

    public UnmodifiableStringList(n3_2 list) {
        this.a = list;
    }

    @Override
    public final Object get(int index) {
        return this.a.get(index);
    }

    @Override
    public final o3_2 zze() {
        // Returns this same object, so no new wrapper is made on each call.
        return this;
    }

    @Override
    public final int size() {
        return this.a.b.size();
    }

    @Override
    public final Iterator iterator() {
        return new UnmodifiableStringIterator(this);
    }

    @Override
    public final ListIterator listIterator(int i) {
        return new UnmodifiableStringListIterator(this, i);
    }


    @Override
    public final List s() {
        // Returns an unmodifiable view of a.b, so later changes to a.b show through but writes
        // through the view throw.
        return Collections.unmodifiableList(this.a.b);
    }
}
