package coroutine

/** The key of the continuation interceptor. */
object CoroutineContextKeys : Key
