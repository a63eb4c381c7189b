// Compile-only stand-in for Guava's private Ints.IntArrayAsList as the copy in com/google/common/primitives/a.java calls it.
package unnamed;

import java.util.AbstractList;

public class Ints$IntArrayAsList extends AbstractList {
    public int[] array;
    public int start;
    public int end;

    public Ints$IntArrayAsList(int start, int end, int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }
}
