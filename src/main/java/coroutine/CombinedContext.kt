/*
 * Represents a coroutine context as a chain that leans left: each node holds one element plus a
 * left context, and the chain ends in a context that is not a CombinedContext. Lookups start at
 * the newest element and walk left iteratively. Folds reach the leftmost element first. Removal
 * rebuilds only the nodes it must. Equality counts the nodes, then checks that each element of one
 * chain is found in the other.
 */
package coroutine

import contexts.ContextOperations
import java.io.Serializable

class CombinedContext(
    val element: CoroutineContextElement,
    val left: CoroutineContext,
) : CoroutineContext, Serializable {
    override fun <R> fold(initial: R, operation: (R, CoroutineContextElement) -> R): R = operation(
        left.fold(initial, operation),
        element,
    )

    override fun get(key: Key): CoroutineContextElement? {
        // Iterative rather than recursive, so long chains do not deepen the stack; the final
        // non-combined left answers the lookup itself.
        var current = this

        while (true) {
            current.element.get(key)?.let {
                return it
            }

            val left = current.left

            if (left !is CombinedContext) return left.get(key)
            current = left
        }
    }

    /**
     * When this node matches, the whole left side is returned. Otherwise the key is removed
     * further left and only the nodes along that path are rebuilt.
     */
    override fun minusKey(key: Key): CoroutineContext {
        val matched = element.get(key)
        val left = left

        return if (matched != null) {
            left
        } else {
            val newLeft = left.minusKey(key)

            // Returning the same instance when nothing was removed lets callers detect "no change"
            // with ===.
            if (newLeft === left) {
                this
            } else if (newLeft === EmptyContext) {
                element
            } else {
                CombinedContext(element, newLeft)
            }
        }
    }

    override fun plus(context: CoroutineContext): CoroutineContext = ContextOperations.plus(this, context)

    /**
     * Starts at 2 to count this node's element and the final non-combined left. For example,
     * CombinedContext(C, CombinedContext(B, A)) gives 2, then 3 after one step, and returns 3 at
     * A.
     */
    private fun size(): Int {
        var i = 2
        var current = left

        while (true) {
            if (current !is CombinedContext) return i
            i++
            current = current.left
        }
    }

    private fun contains(element: CoroutineContextElement): Boolean = get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var current = context

        while (contains(current.element)) {
            val left = current.left

            // The chain's tail is assumed to be a single element, so it is cast and checked like
            // the others.
            if (left !is CombinedContext) return contains(left as CoroutineContextElement)
            current = left
        }

        return false
    }

    /**
     * Equal sizes plus every element of this found in other means both chains hold the same
     * elements, whatever their order.
     */
    override fun equals(other: Any?): Boolean = this === other || other is CombinedContext && other.size() == this.size() && other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" + this.fold<String>(
        "",
        ContextFold.JOIN_NAMES as Function2<String, CoroutineContextElement, String>,
    ) + ']'
}
