package unnamed

import kotlin.jvm.internal.Lambda

/**
 * However deeply keys nest, topmostKey is never itself a ContextKey2.
 */
class ContextKey2(
        baseKey: ContextKey,
        safeCast: ElementCast) : ContextKey {

    @JvmField val safeCast: Lambda<*> = safeCast as Lambda<*>

    // Nested keys all share the outermost base key
    @JvmField val topmostKey: ContextKey = if (baseKey is ContextKey2) baseKey.topmostKey else baseKey
}
