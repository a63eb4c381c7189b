// Compile-only stand-in for kotlinx's ChannelFlowOperator.flowCollect under its obfuscated name e, as the copy in ChannelFlowOperatorCollectWithContextUndispatched.kt calls it.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun <T> ChannelFlowOperator<*, T>.e(collector: FlowCollector<T>): Unit = TODO()
