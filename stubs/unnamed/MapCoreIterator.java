// Compile-only stand-in for kotlinx's ConcurrentWeakMap.Core.KeyValueIterator as the copy in DebugCoroutineSet.kt creates it.
package unnamed;

import java.util.Iterator;

public class MapCoreIterator implements Iterator<Object> {
    public MapCoreIterator(MapCore core, EntryFactory factory) {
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
