/*
 * Checks a small coroutine and collections library against the behaviour of the Kotlin standard
 * library and kotlinx.coroutines. The context test builds contexts from `Named` elements with
 * chosen keys and reads their order through `toString`. The continuation test drives a
 * `ContinuationImpl` subclass with recording completions and a recording interceptor. Further
 * tests cover comparators, list and iterable helpers, reflective `addSuppressed`, and a fold
 * function that checks a flow's emission context.
 */
package library

import app.collections.AddAllHelpers
import app.collections.IterableSizes
import app.collections.ListFactory
import app.ui.WebViewCallbacks
import comparison.ComparableOrder
import continuation.CompletedContinuation
import continuation.ContinuationImpl
import continuation.LambdaContinuation
import coroutine.ContinuationInterceptor
import coroutine.CoroutineContextElement
import coroutine.EmptyContext
import coroutine.Key
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import util.throwable.ThrowableReflect
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class LibraryTest {
    /**
     * Prints only its name, so a combined context's `toString` shows the order of its elements.
     */
    private class Named(val name: String, override val key: Key) : CoroutineContextElement {
        override fun toString() = name
    }

    /**
     * Prints "I" so that its position in a context is visible.
     */
    private object Interceptor : ContinuationInterceptor {
        override fun toString() = "I"
    }

    @Test
    fun contextsCombine() {
        val keyA = object : Key {}
        val keyB = object : Key {}
        val a = Named("A", keyA)
        val b = Named("B", keyB)

        assertSame(a, EmptyContext + a)
        assertSame(a, a + EmptyContext)
        assertEquals("[A, B]", (a + b).toString())
        // A second element under `keyA` drops A and goes at the end.
        assertEquals("[B, A2]", (a + b + Named("A2", keyA)).toString())
        // The interceptor is listed last even though it was added first.
        assertEquals("[A, B, I]", (Interceptor + a + b).toString())
        assertSame(Interceptor, (a + Interceptor + b)[Interceptor.key])
        assertNull((a + b)[Interceptor.key])
        // Removing one of two keys leaves the remaining element itself, not a wrapper.
        assertSame(b, (a + b).minusKey(keyA))
        assertSame(EmptyContext, a.minusKey(keyA))
        // Equality and hash code ignore insertion order.
        assertEquals(a + b, b + a)
        assertEquals((a + b).hashCode(), (b + a).hashCode())
        // Same keys but a different element under `keyB` makes the contexts unequal.
        assertNotEquals(a + b, a + Named("B2", keyB))
        assertEquals(listOf("A", "B"), (a + b).fold(listOf<String>()) { names, e -> names + e.toString() })
    }

    /**
     * Records the result it is resumed with; `result` stays null until then.
     */
    private class Completion(override val context: CoroutineContext) : Continuation<Any?> {
        var result: Result<Any?>? = null
        override fun resumeWith(result: Result<Any?>) { this.result = result }
    }

    private class Body(completion: Continuation<Any?>, val suspends: Boolean) : ContinuationImpl(completion) {
        /**
         * Either suspends or echoes the value it was resumed with, e.g. 1 gives "ran with 1".
         */
        override fun invokeSuspend(result: Result<Any?>): Any? = if (suspends) COROUTINE_SUSPENDED else "ran with ${result.getOrNull()}"
    }

    @Test
    fun continuationRunsItsBodyAndReleasesTheInterceptedOne() {
        val released = mutableListOf<Continuation<*>>()
        // Hands continuations back unchanged and records every one it is asked to release.
        val interceptor = object : AbstractCoroutineContextElement(kotlin.coroutines.ContinuationInterceptor), kotlin.coroutines.ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
            override fun releaseInterceptedContinuation(continuation: Continuation<*>) { released += continuation }
        }
        val completion = Completion(interceptor)
        val intercepted = Completion(interceptor)
        val body = Body(completion, suspends = false).apply { this.intercepted = intercepted }
        // A body that finishes resumes its completion, releases the intercepted continuation, and
        // replaces it with `CompletedContinuation`.
        body.resumeWith(Result.success(1))
        assertEquals(Result.success("ran with 1"), completion.result)
        assertEquals(listOf(intercepted), released)
        assertSame(CompletedContinuation, body.intercepted)

        val waiting = Completion(EmptyCoroutineContext)
        // A suspended body must not resume its completion.
        Body(waiting, suspends = true).resumeWith(Result.success(2))
        assertNull(waiting.result)

        // Arity 2 and the "Function2<" text come from the `Function2` interface the object
        // implements.
        val lambda = object : LambdaContinuation(null), Function2<Any?, Any?, Any?> {
            override fun invokeSuspend(result: Result<Any?>): Any? = null
            override fun invoke(p1: Any?, p2: Any?): Any? = null
        }
        assertEquals(2, lambda.arity)
        assertTrue(lambda.toString(), lambda.toString().startsWith("Function2<"))
    }

    @Test
    fun comparableOrder() {
        // The cast lets the untyped comparator sort a `List<Int>`.
        val order = ComparableOrder.NATURAL as Comparator<Any?>
        assertEquals(listOf(1, 2, 3), listOf(3, 1, 2).sortedWith(order))
        assertEquals(listOf(3, 2, 1), listOf(3, 1, 2).sortedWith(ComparableOrder.REVERSE as Comparator<Any?>))
        // Reversing switches between the two shared instances instead of making a new comparator.
        assertSame(ComparableOrder.REVERSE, ComparableOrder.NATURAL.reversed())
        assertSame(ComparableOrder.NATURAL, ComparableOrder.REVERSE.reversed())
    }

    @Test
    fun collections() {
        assertEquals(emptyList<Any?>(), ListFactory.listOf())
        // The null element is kept.
        assertEquals(listOf(1, "b", null), ListFactory.listOf(1, "b", null))
        val list = arrayListOf<Any?>(0)
        AddAllHelpers.addAllTo(list, setOf(1, 2))
        // A plain `Iterable` with no size must also be added in full.
        AddAllHelpers.addAllTo(list, Iterable { listOf(3).iterator() })
        assertEquals(listOf(0, 1, 2, 3), list)
        assertEquals(3, IterableSizes.sizeOrDefault(listOf(1, 2, 3)))
        // An `Iterable` that is not a collection gets the default of 10, even though it yields one
        // element.
        assertEquals(10, IterableSizes.sizeOrDefault(Iterable { listOf(1).iterator() }))
    }

    @Test
    fun addSuppressedIsFound() {
        val error = IllegalStateException("first")
        val later = RuntimeException("later")
        // The method is looked up reflectively and may be null; here it must be found and must
        // attach `later` to `error`.
        ThrowableReflect.addSuppressedMethod!!.invoke(error, later)
        assertEquals(listOf(later), error.suppressed.toList())
    }

    @Test
    fun flowEmissionCheck() = runBlocking {
        flow<Int> {
            @Suppress("UNCHECKED_CAST")
            val check = WebViewCallbacks(this, 3) as (Int, CoroutineContext.Element) -> Int
            val context = currentCoroutineContext()
            val size = context.fold(0) { n, _ -> n + 1 }
            // When every element matches the collector's context, the fold counts each one, just
            // like the plain count above.
            assertEquals(size, context.fold(0, check))
            // A job reached through a scope coroutine is the collector's own.
            coroutineScope { assertEquals(size, coroutineContext.fold(0, check)) }
            // An element the collector lacks spoils the count.
            assertTrue((context + CoroutineName("other")).fold(0, check) < 0)
            // A foreign `Job` makes the fold throw instead of returning a count.
            val failure = runCatching { (context + Job()).fold(0, check) }.exceptionOrNull()
            assertTrue(failure is IllegalStateException && failure.message!!.startsWith("Flow invariant is violated"))
            // The checks run inside the emitting block, before the only emission.
            emit(1)
        }.collect {}
    }
}
