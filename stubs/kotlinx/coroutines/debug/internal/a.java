// Compile-only stand-in for kotlinx's ConcurrentWeakMap (obfuscated name) as the copy in DebugCoroutineSet.kt reads it.
package kotlinx.coroutines.debug.internal;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class a {
    public static AtomicReferenceFieldUpdater<a, Object> f;

    public int getSize() {
        throw new UnsupportedOperationException();
    }
}
