// Compile-only stand-in for kotlinx's internal Segment as the copy in SelectClause2.kt calls it.
package unnamed;

import kotlin.coroutines.CoroutineContext;

public interface CancellableSegment {
    void onCancellation(int index, CoroutineContext context);
}
