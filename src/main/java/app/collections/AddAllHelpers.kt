/*
 * Appends an iterable's elements to an ArrayList in their iteration order.
 */
package app.collections

public abstract class AddAllHelpers : CollectionHelpers() {
  companion object {
    public fun addAllTo(list: ArrayList<Any?>, elements: Iterable<Any?>) {
      // Collections take one bulk addAll; other iterables are walked element by element.
      if (elements is Collection<*>) {
        list.addAll(elements)
        return
      }

      val iterator = elements.iterator()
      while (iterator.hasNext()) {
        val element = iterator.next()
        list.add(element)
      }
    }
  }
}
