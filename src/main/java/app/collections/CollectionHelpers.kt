/*
 * An abstract class that adds nothing to IterableSizes, which it extends.
 */
package app.collections

public abstract class CollectionHelpers : IterableSizes()
