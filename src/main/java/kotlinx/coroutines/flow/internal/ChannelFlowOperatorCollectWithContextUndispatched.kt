@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

// Block run in the new context by collectWithContextUndispatched: collects into the given collector
internal fun <T> ChannelFlowOperator<*, T>.collectWithContextUndispatchedBlock(): suspend (FlowCollector<T>) -> Unit =
    { collector -> flowCollect(collector) }
