/*
 * Defines a coroutine context key that stores a cast function and, when built over another such
 * key, reuses that key's outermost base key.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

class ContextKey2(
        baseKey: CoroutineContext.Key<*>,
        safeCast: ElementCast) : CoroutineContext.Key<CoroutineContext.Element> {

    @JvmField val safeCast: Lambda<*> = safeCast as Lambda<*>

    // Nested keys all share the outermost base key
    @JvmField val topmostKey: CoroutineContext.Key<*> = if (baseKey is ContextKey2) baseKey.topmostKey else baseKey
}
