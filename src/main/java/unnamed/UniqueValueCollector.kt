@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.internal.AbortFlowException

// Stores the only value; a second value resets the result to the marker and aborts.
class UniqueValueCollector(val result: Ref.ObjectRef<Any?>) : Uh {
    override fun m(element: Any?, ma: Ma): Any? {
        // Bm.j marks "no value yet". A second element puts the marker back, so more than one value
        // never counts as a result.
        when (result.element) {
            Bm.j -> result.element = element
            else -> {
                result.element = Bm.j
                throw AbortFlowException(this)
            }
        }
        return Unit
    }
}
