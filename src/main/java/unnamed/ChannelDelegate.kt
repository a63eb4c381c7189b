@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.JobCancellationException
import kotlinx.coroutines.selects.SelectClause1

// Coroutine whose channel operations are all delegated to channel.
abstract class ChannelDelegate(context: CoroutineContext, val channel: kotlinx.coroutines.channels.a) : g(context, true), F7 {
    final override fun c(e: CancellationException?) {
        val state = L()
        // Cancel is a no-op when the state is CompletedExceptionally, or a Zm whose d() is true. A null cause becomes
        // a JobCancellationException.
        if (state !is CompletedExceptionally && (state !is Zm || !state.d())) {
            z(e ?: JobCancellationException(B(), null, this))
        }
    }

    final override fun d(ma: Ma, o: Any?): Any? = channel.d(ma, o)

    final override fun g(handler: (Throwable?) -> Unit) {
        channel.g(handler)
    }

    /**
     * This passes false to channel.j, while z passes true.
     */
    final override fun h(e: Throwable?): Boolean = channel.j(e, false)

    /**
     * Each call wraps the same shared channel in a new C6.
     */
    final override fun iterator(): C6 = C6(channel)

    final override fun k(): SelectClause1<Any?> = channel.k()

    final override fun m(): SelectClause1<Any?> = channel.m()

    final override fun n(impl: ContinuationImpl): Any? = kotlinx.coroutines.channels.a.F(channel, impl)

    final override fun p(): Any? = channel.p()

    final override fun q(o: Any?): Any? = channel.q(o)

    final override fun z(e: CancellationException) {
        // The channel is cancelled before y(e) runs for this coroutine.
        channel.j(e, true)
        y(e)
    }
}
