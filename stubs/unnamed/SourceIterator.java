// Compile-only stand-in for kotlin's TransformingSequence iterator as the copy in SequenceSource.kt creates it.
package unnamed;

import java.util.Iterator;

public class SourceIterator implements Iterator<Object> {
    public SourceIterator(SequenceSource source) {
    }

    @Override
    public boolean hasNext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        throw new UnsupportedOperationException();
    }
}
