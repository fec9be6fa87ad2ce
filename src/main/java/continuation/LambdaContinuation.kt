/*
 * Continuation that also acts as a two-argument function and prints as its function type when it
 * has no completion.
 */
package continuation

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase

abstract class LambdaContinuation(completion: Continuation<Any?>?) :
    ContinuationImpl(completion), FunctionBase<Any?> {
    @JvmField
    val functionArity: Int = 2

    final override val arity: Int
        get() = functionArity

    final override fun toString(): String =
        if (completion == null) {
            // this is lambda or function literal
            val type = javaClass.genericInterfaces[0].toString()
            // 21 is the length of the prefix, so kotlin.jvm.functions.Function2<...> prints as
            // Function2<...>.
            if (type.startsWith("kotlin.jvm.functions.")) type.substring(21) else type
        } else
            super.toString() // this is continuation
}
