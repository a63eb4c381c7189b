/*
 * Iterates one char at a time, boxed as a Character, over either a char array (kind 0) or a
 * CharSequence (kind 1). index is the next position to read and is shared by hasNext and next.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class CharSequenceIterator implements Iterator, KMappedMarker {
    public final int kind;
    public int index;

    public final Object object_data;

    public CharSequenceIterator(CharSequence data) {
        this.kind = 1;
        this.object_data = data;
    }

    public CharSequenceIterator(char[] data) {
        this.kind = 0;
        Intrinsics.checkNotNullParameter(data, "array");

        this.object_data = data;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            default:
                return this.index < ((CharSequence) this.object_data).length();
            case 0:
                return this.index < ((char[]) this.object_data).length;
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            default:
                // index is incremented before charAt runs, so a call past the end throws whatever
                // charAt throws and leaves index one past its old value.
                return ((CharSequence) this.object_data).charAt(this.index++);
            case 0:
                try {
                    return ((char[]) this.object_data)[this.index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Undoes the post-increment, so a call past the end leaves index at the array
                    // length and hasNext stays false.
                    --this.index;
                    throw new NoSuchElementException(e.getMessage());
                }
        }
    }

    @Override
    public final void remove() {
        // Both kinds of source are read-only, so removal is always refused.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
