/*
 * Resumes a suspended coroutine as a scheduler Task and installs the coroutine's thread context
 * around that resume. Subclasses supply the delegate, the state and the cancellation handling. On
 * each call, run takes the state once, chooses a result, and resumes the continuation:
 * cancellation if a checked job is inactive, otherwise failure or success. Any throwable that
 * escapes this process is wrapped in CoroutinesInternalError and sent to the context's exception
 * handler.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.scheduling.NonBlockingContext
import kotlinx.coroutines.updateUndispatchedCompletion

/**
 * resumeMode is mutable, and run checks the job only when it is 1 or 2.
 */
internal abstract class ResumeTask (
    @JvmField
    var resumeMode: Int
) : kotlinx.coroutines.scheduling.Task(0L, NonBlockingContext) {
    /**
     * run casts this value to DispatchedContinuation; any other type throws, and that error is
     * reported as fatal.
     */
    abstract fun getDelegate(): Continuation<*>

    abstract fun takeState(): Any?

    open fun takeException(state: Any?): Throwable? =
        (state as? CompletedExceptionally)?.cause

    /**
     * By default the raw state is used directly as the success value.
     */
    open fun unwrapValue(state: Any?): Any? = state

    abstract fun cancelWithState(state: Any?, cause: CancellationException)

    /**
     * If both throwables are present, the second is attached to the first as suppressed. The one
     * reported is whichever is not null, so e1!! cannot fail past the early return.
     */
    fun handleFatalException(e0: Throwable?, finallyException: Throwable?) {
        if (e0 == null && finallyException == null) return
        if (e0 != null && finallyException != null) {
            e0.addSuppressed(finallyException)
        }
        val e1 = e0 ?: finallyException
        val message = "Fatal exception in coroutines machinery for $this. " +
            "Please read KDoc to 'handleFatalException' method and report this incident to maintainers"
        handleCoroutineException(getDelegate().context, CoroutinesInternalError(message, e1!!))
    }

    final override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = getDelegate() as DispatchedContinuation<Any?>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val context = continuation.context
            // The returned old value is restored in the finally block below; NO_THREAD_ELEMENTS
            // means no undispatched completion is tracked.
            val oldValue = updateThreadContext(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            } else {
                null
            }
            try {
                val jobContext = continuation.context
                val state = takeState() // Must take state in any case, even if cancelled
                val exception = takeException(state)
                // Only resume modes 1 and 2 look at the job
                val job = if (exception == null && (resumeMode == 1 || resumeMode == 2)) {
                    jobContext.get(Job)
                } else {
                    null
                }
                // The state goes to cancelWithState before the continuation is resumed with the
                // job's cancellation exception.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelWithState(state, cause)
                    continuation.resumeWith(Result.failure(cause))
                } else {
                    if (exception != null) {
                        continuation.resumeWith(Result.failure(exception))
                    } else {
                        continuation.resumeWith(Result.success(unwrapValue(state)))
                    }
                }
            } finally {
                // This restore runs even when the resume throws; with an undispatched completion,
                // clearThreadContext decides whether the context is restored here.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e : Throwable) {
            fatalException = e
        } finally {
            // Any exception thrown while reading taskContext.javaClass is passed as the second
            // throwable to report.
            val result = runCatching { taskContext.javaClass }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }
}
