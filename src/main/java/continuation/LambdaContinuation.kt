package continuation

import kotlin.jvm.internal.f

abstract class LambdaContinuation(completion: r2.d<Any?>?) :
    ContinuationImpl(completion), f {
    @JvmField
    val functionArity: Int = 2

    final override val arity: Int
        get() = functionArity

    final override fun toString(): String =
        if (completion == null) {
            // this is lambda or function literal
            val type = javaClass.genericInterfaces[0].toString()
            if (type.startsWith("kotlin.jvm.functions.")) type.substring(21) else type
        } else
            super.toString() // this is continuation
}
