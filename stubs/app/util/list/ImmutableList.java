// Stand-in for Guava's ImmutableList under the name app.util.list uses: a read-only list over a
// range of a backing array.
package app.util.list;

import java.util.AbstractList;

public abstract class ImmutableList extends AbstractList {
    public abstract Object[] backingArray();

    /** Index of the first element in backingArray(). */
    public abstract int getStart();

    /** Index just past the last element in backingArray(). */
    public abstract int getEnd();

    /** Whether the list shows only part of its backing array. */
    public abstract boolean isPartialView();

    /** A view of [fromIndex, toIndex) of this list. */
    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        Checks.checkRange(fromIndex, toIndex, size());
        // This always builds a new view, whereas Guava returns the list itself for the full range
        // and an empty list for an empty one.
        return new SubList(this, fromIndex, toIndex - fromIndex);
    }
}
