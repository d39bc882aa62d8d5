/*
 * @JvmStatic lets Java call these as plain static methods; a null collection counts as empty.
 */
package unnamed

/**
 * Null-safe checks on collections.
 */
object CollectionUtils {
    @JvmStatic
    fun isNullOrEmpty(collection: Collection<*>?): Boolean = collection == null || collection.isEmpty()

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = !isNullOrEmpty(collection)
}
