/*
 * Base for continuations that keep their coroutine context and the continuation an interceptor
 * wrapped them in, releasing that wrapper back to the interceptor.
 */
package continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class ContinuationImpl(
    completion: Continuation<Any?>?,
    val _context: CoroutineContext?
) : BaseContinuationImpl(completion) {

    /**
     * With a null completion the context is null, so reading context then throws.
     */
    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    override val context: CoroutineContext get() = _context!!

    @Transient
    var intercepted: Continuation<Any?>? = null

    override fun releaseIntercepted() {
        val intercepted = intercepted
        // Nothing is released when no wrapper exists or the continuation is its own wrapper.
        if (intercepted != null && intercepted !== this) {
            // The interceptor must be present in the context
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        this.intercepted = CompletedContinuation
    }
}
