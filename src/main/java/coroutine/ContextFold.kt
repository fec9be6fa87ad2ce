/*
 * Provides a two-argument function with two behaviours, chosen by mode. Mode 0 joins the elements'
 * string forms into a comma-separated list, and CombinedContext.toString folds with it. Any other
 * mode takes an accumulated context and an element and merges them. The merge replaces an earlier
 * element that has the same key.
 */
package coroutine

import kotlin.jvm.internal.Lambda

class ContextFold(arity: Int, val mode: Int) : Lambda<Any?>(arity),
    Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode) {
            0 -> {
                val acc = p1 as String
                val element = p2 as CoroutineContextElement

                // The first element starts the text without a separator, e.g. "" then A gives "A",
                // then B gives "A, B".
                return if (acc.isEmpty()) element.toString() else "$acc, $element"
            }

            else -> {
                // Adds the element to the context, keeping a continuation interceptor outermost.
                val context = p1 as CoroutineContext
                val element = p2 as CoroutineContextElement
                // Dropping any element with the same key first makes the incoming element replace
                // it rather than sit beside it.
                val remaining = context.minusKey(element.key)

                // With nothing else left, the element alone is the whole context.
                if (remaining === EmptyContext) return element
                val interceptorKey = CoroutineContextKeys
                val interceptor = remaining.get(interceptorKey) as ContinuationInterceptor?

                return if (interceptor == null) {
                    CombinedContext(element, remaining)
                } else {
                    val rest = remaining.minusKey(interceptorKey)

                    if (rest === EmptyContext) {
                        CombinedContext(interceptor, element)
                    } else {
                        CombinedContext(interceptor, CombinedContext(element, rest))
                    }
                }
            }
        }
    }

    companion object {
        val JOIN_NAMES: ContextFold = ContextFold(2, 0)
        val MERGE_CONTEXTS: ContextFold = ContextFold(2, 1)
    }
}
