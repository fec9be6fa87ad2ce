/*
 * Stands for a context with no elements. Folds return the initial value, lookups find nothing,
 * removing a key returns itself, and adding returns the other context unchanged.
 */
package coroutine

import java.io.Serializable

object EmptyContext : CoroutineContext, Serializable {
    override fun <R> fold(initial: R, operation: (R, CoroutineContextElement) -> R): R = initial

    override fun get(key: Key): CoroutineContextElement? = null

    override fun minusKey(key: Key): CoroutineContext = this

    override fun plus(context: CoroutineContext): CoroutineContext = context

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"
}
