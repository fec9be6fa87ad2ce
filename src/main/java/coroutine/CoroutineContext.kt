package coroutine

/** An indexed set of elements, one per key. */
interface CoroutineContext {
    fun <R> fold(initial: R, operation: (R, CoroutineContextElement) -> R): R

    operator fun get(key: Key): CoroutineContextElement?

    fun minusKey(key: Key): CoroutineContext

    operator fun plus(context: CoroutineContext): CoroutineContext
}
