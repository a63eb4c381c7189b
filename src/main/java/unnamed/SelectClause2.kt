/*
 * Holds the parts of one select clause together with its stored result and index.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.selects.b

class SelectClause2(
    @JvmField val select: b,
    @JvmField val clauseObject: Any,
    @JvmField val onSuccess: ClauseFunction,
    @JvmField val onCancellation: ClauseFunction?,
    param: ClauseParam,
    @JvmField val block: Any,
    @JvmField val onComplete: ClauseFunction
) {
    @JvmField val param: Any = param

    @JvmField var result: Any? = null

    @JvmField var index: Int = -1

    /**
     * A CancellableSegment result gets onCancellation with index and select.c, a DisposableHandle
     * is disposed, and any other value, including null, is ignored.
     */
    fun handle() {
        val result = result
        when {
            result is CancellableSegment -> result.onCancellation(index, select.c)
            result is DisposableHandle -> result.dispose()
            else -> Unit
        }
    }
}
