/*
 * Exposes a window of another ImmutableList, given by an offset and a length, without copying.
 * Reads and bounds are translated by the offset into the source, and the view always reports
 * itself as partial.
 */
package app.util.list;

public final class SubList extends ImmutableList {
    public final transient int length;
    public final transient int offset;
    public final ImmutableList source;

    public SubList(ImmutableList immutableList, int offset, int length) {
        this.source = immutableList;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object[] backingArray() {
        return this.source.backingArray();
    }

    @Override
    public final int getStart() {
        // Start and end are measured from the source's own start, so nested views still point at
        // the right part of the shared backing array.
        return this.source.getStart() + this.offset;
    }

    @Override
    public final Object get(int i) {
        // The index is checked against this view's length before shifting, so it cannot reach
        // source elements outside the window.
        Checks.checkIndex(i, this.length);
        return this.source.get(i + this.offset);
    }

    @Override
    public final int getEnd() {
        return this.source.getStart() + this.offset + this.length;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        // The range is checked against this view's length, then the request goes to the source
        // with the offset added. Offset 2 and subList(1, 3), for example, become source.subList(3,
        // 5), so views do not stack.
        Checks.checkRange(fromIndex, toIndex, this.length);
        int offset = this.offset;
        return this.source.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
