@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.internal.AbortFlowException

// Stores the first value and aborts the collection.
class SingleValueCollector(val result: Ref.ObjectRef<Any?>) : Uh {
    override fun m(element: Any?, ma: Ma): Any? {
        result.element = element
        // Throwing right after storing stops the flow, so only the first element is kept.
        throw AbortFlowException(this)
    }
}
