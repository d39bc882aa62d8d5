/*
 * A null value leaves any entry already under the key unchanged.
 */
package unnamed

/**
 * Puts the value only when there is one.
 */
fun <K, V> MutableMap<K, V>.putIfNotNull(key: K, value: V?) {
    if (value != null) {
        put(key, value)
    }
}
