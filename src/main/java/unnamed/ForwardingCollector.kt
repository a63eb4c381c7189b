package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

// Pushes every collected value into the state object held in holder.
class ForwardingCollector(val holder: Ref.ObjectRef<Any?>, val scope: fb) : Uh {
    override fun m(element: Any?, ma: Ma): Any? {
        val state = holder.element as MutableStateFlow<Any?>?
        if (state != null) {
            state.value = element
            // The element is forwarded only when holder holds a state.
            return Unit
        }
        // Without a state, nothing is forwarded and a NullPointerException is thrown after the
        // call.
        kotlinx.coroutines.a.c(scope.i())
        throw NullPointerException()
    }
}
