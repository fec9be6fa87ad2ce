package coroutine

/** The element that intercepts continuations; a context keeps it outermost. */
interface ContinuationInterceptor : CoroutineContextElement {
    override val key: Key get() = CoroutineContextKeys
}
