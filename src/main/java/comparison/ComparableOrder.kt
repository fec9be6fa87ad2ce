package comparison

// Mode 0 compares in natural order, any other mode in reverse order.
class ComparableOrder(
    val mode: Int,
) : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = when (mode) {
        0 -> a.compareTo(b)
        else -> b.compareTo(a)
    }

    /**
     * Reversing returns the shared opposite instance instead of wrapping this comparator.
     */
    override fun reversed(): Comparator<Comparable<Any?>> = when (mode) {
        0 -> REVERSE
        else -> NATURAL
    }

    companion object {
        val NATURAL = ComparableOrder(0)
        val REVERSE = ComparableOrder(1)
    }
}
