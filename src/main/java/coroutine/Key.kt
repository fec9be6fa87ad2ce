package coroutine

/** Identifies an element of a context; keys are compared by identity. */
interface Key
