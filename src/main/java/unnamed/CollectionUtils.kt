package unnamed

/**
 * Null-safe checks on collections.
 */
object CollectionUtils {
    @JvmStatic
    fun isNullOrEmpty(collection: Collection<*>?): Boolean = collection == null || collection.isEmpty()
}
