/*
 * Walks an ImmutableList forwards and backwards with a single cursor, from a start index up to the
 * size taken at construction. Add, remove and set always throw, so the list cannot be changed
 * through it.
 */
package app.util.list;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ReadOnlyListIterator implements ListIterator, Iterator {
    public final int end;
    public int cursor;
    public final ImmutableList list;

    public ReadOnlyListIterator(ImmutableList list, int i) {
        this.list = list;
        int size = list.size();
        // The index may equal the size, which places the cursor after the last element so hasNext
        // is false at once.
        if (i < 0 || i > size) {
            throw new IndexOutOfBoundsException(Checks.indexMessage(i, size, "index"));
        }
        // The end is fixed at construction and is not re-read from the list.
        this.end = size;
        this.cursor = i;
    }

    public final Object itemAt(int i) {
        return this.list.get(i);
    }

    @Override
    @Deprecated
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.cursor < this.end;
    }

    @Override
    public final boolean hasPrevious() {
        return this.cursor > 0;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = this.cursor;
        // next returns the element at the old cursor and then moves past it. previous steps back
        // first and then reads. So next then previous on [a, b] from 0 returns a twice and leaves
        // the cursor at 0.
        this.cursor = i + 1;
        return itemAt(i);
    }

    @Override
    public final int nextIndex() {
        return this.cursor;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        int i = this.cursor - 1;
        this.cursor = i;
        return itemAt(i);
    }

    @Override
    public final int previousIndex() {
        return this.cursor - 1;
    }

    @Override
    @Deprecated
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
