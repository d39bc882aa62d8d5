/*
 * Array helpers: one allocates a null-filled array with another array's runtime element type, and
 * one rejects an end index beyond size.
 */
package unnamed

 object ArrayUtils {

    @Suppress("UNCHECKED_CAST")
    fun <T> arrayOfNulls(reference: Array<T?>, size: Int): Array<T?> {
        return java.lang.reflect.Array.newInstance(reference.javaClass.componentType!!, size) as Array<T?>
    }

    fun checkToIndex(toIndex: Int, size: Int) {
        if (toIndex > size) {
            throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
        }
    }

}
