/*
 * Collects the upstream flow through a wrapping collector that gets this flow, a shared
 * previous-key holder set to Sentinels.NULL, and the downstream collector.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class DistinctFlow(@JvmField val upstream: FlowSource) : FlowSource {

    override fun collect(collector: FlowCollector<Any?>, continuation: ResumeHandle): Any? {
        // The previous key starts out as the NULL sentinel
        val previousKey = Ref.ObjectRef<Any?>()
        previousKey.element = Sentinels.NULL
        val result = upstream.collect(kotlinx.coroutines.flow.b(this, previousKey, collector), continuation)
        // A suspended upstream passes COROUTINE_SUSPENDED straight back; an upstream that finished
        // returns Unit.
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }
}
