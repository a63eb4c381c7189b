// Compile-only stand-in for kotlin's AbstractMutableSet as the copy in DebugCoroutineSet.kt extends it.
package unnamed

abstract class BaseMutableSet(initialCapacity: Int) {
    abstract val size: Int
    abstract fun add(element: Any?): Boolean
    abstract fun iterator(): MutableIterator<Any?>
}
