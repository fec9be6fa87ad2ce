/*
 * Builds a list from varargs, returning emptyList() when no elements are given.
 */
package app.collections

import app.collections.CollectionBase

public abstract class ListFactory : CollectionBase() {
  companion object {
    fun listOf(vararg elements: Any?): List<Any?> =
      if (elements.isNotEmpty()) ArrayUtils.asList(elements) else emptyList()
  }
}
