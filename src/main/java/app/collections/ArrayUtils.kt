package app.collections

object ArrayUtils {
  // A fixed-size list view over the array, without copying it.
  fun asList(array: Array<out Any?>): List<Any?> = java.util.Arrays.asList(*array)
}
