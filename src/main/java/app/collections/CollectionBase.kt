/*
 * An abstract class with no members or constructor parameters.
 */
package app.collections

public abstract class CollectionBase
