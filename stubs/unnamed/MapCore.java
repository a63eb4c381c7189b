// Compile-only stand-in for kotlinx's ConcurrentWeakMap.Core as the copy in DebugCoroutineSet.kt names it.
package unnamed;

public class MapCore {
}
