package util.throwable

import java.lang.reflect.Method

/**
 * Shared reflection utilities for [Throwable] suppressed-exception handling.
 */
object ThrowableReflect {
    /**
     * `Throwable.addSuppressed(Throwable)` looked up reflectively.
     * `null` when the runtime does not have the method.
     */
    @JvmField
    val addSuppressedMethod: Method?

    init {
        val throwableMethods = Throwable::class.java.methods
        addSuppressedMethod = throwableMethods
            .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
        throwableMethods.firstOrNull { it.name == "getSuppressed" }
    }
}
