package app.collections

public abstract class IterableSizes : ListFactory() {
  companion object {
    // Falls back to 10 when the iterable does not know its size.
    fun sizeOrDefault(iterable: Iterable<Any?>): Int {
      return if (iterable is Collection) {
        iterable.size
      } else {
        10
      }
    }
  }
}
