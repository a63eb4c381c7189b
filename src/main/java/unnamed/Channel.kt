/*
 * Declares a receive-side channel contract over Any? values: cancelling with an optional cause,
 * suspending and non-suspending receipt, select clauses and iteration.
 */
@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.selects.SelectClause

interface Channel
{
    fun cancel(cause: CancellationException?)
    suspend fun receive(): Any?
    val onReceive: SelectClause
    val onReceiveCatching: SelectClause
    fun poll(): Any?
    fun iterator(): ChannelIterator<Any?>
}
