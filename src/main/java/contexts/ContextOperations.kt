package contexts

import coroutine.ContextFold
import coroutine.CoroutineContext
import coroutine.CoroutineContextElement
import coroutine.EmptyContext

object ContextOperations {
    /** Elements of the right side replace those of the left with the same key. */
    @Suppress("UNCHECKED_CAST")
    fun plus(left: CoroutineContext, right: CoroutineContext): CoroutineContext =
        if (right === EmptyContext) left
        else right.fold(left, ContextFold.MERGE_CONTEXTS as (CoroutineContext, CoroutineContextElement) -> CoroutineContext)
}
