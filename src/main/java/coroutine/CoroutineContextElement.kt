/*
 * Makes each element a one-item context: fold visits it once, get and minusKey compare its key by
 * identity, and plus goes through ContextOperations.plus.
 */
package coroutine

import contexts.ContextOperations

/** An element is a context holding itself alone. */
interface CoroutineContextElement : CoroutineContext {
    val key: Key

    override fun <R> fold(initial: R, operation: (R, CoroutineContextElement) -> R): R = operation(initial, this)

    override fun get(key: Key): CoroutineContextElement? = if (this.key === key) this else null

    override fun minusKey(key: Key): CoroutineContext = if (this.key === key) EmptyContext else this

    override fun plus(context: CoroutineContext): CoroutineContext = ContextOperations.plus(this, context)
}
