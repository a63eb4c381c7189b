// Compile-only stand-in for kotlinx's AbstractSharedFlowSlot as the copy in AbstractSharedFlow.kt calls it.
package unnamed

import kotlin.coroutines.Continuation

abstract class AbstractSharedFlowSlot<F> {
    abstract fun allocateLocked(flow: AbstractSharedFlow<*>): Boolean
    abstract fun freeLocked(flow: AbstractSharedFlow<*>): Array<Continuation<Unit>?>
}
