package unnamed

import kotlin.jvm.internal.Ref

// Pushes every collected value into the state object held in holder.
class ForwardingCollector(val holder: Ref.ObjectRef<Any?>, val scope: fb) : Uh {
    override fun m(element: Any?, ma: Ma): Any? {
        val state = holder.element as zv?
        if (state != null) {
            (state as kotlinx.coroutines.flow.n).h(element)
            // The element is forwarded only when holder holds a state.
            return Unit
        }
        // Without a state, nothing is forwarded and a NullPointerException is thrown after the
        // call.
        kotlinx.coroutines.a.c(scope.i())
        throw NullPointerException()
    }
}
