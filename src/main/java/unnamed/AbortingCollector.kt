/*
 * Flow collector that stores the emitted value in the shared reference, then throws
 * AbortFlowException tagged with itself to end collection.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

class AbortingCollector(
    val collector: Ref.ObjectRef<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.element = value
        throw AbortFlowException(this)
    }
}
