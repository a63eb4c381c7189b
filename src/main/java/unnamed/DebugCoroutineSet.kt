/*
 * Exposes a map as a set that reports the map's size and iterates a MapCore read from it through a
 * MapCoreIterator; adding elements throws UnsupportedOperationException.
 */
package unnamed

import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.debug.internal.a

class DebugCoroutineSet(
    private val map: a,
    factory: EntryFactory
) : AbstractMutableSet<Any?>() {

    private val factory: Lambda<*> = factory as Lambda<*>

    override val size: Int get() = map.size

    override fun add(element: Any?) = throw UnsupportedOperationException("not implemented")

    override fun iterator(): MutableIterator<Any?> {
        val core = a.f.get(map) as MapCore
        return MapCoreIterator(core, factory as EntryFactory)
    }
}
