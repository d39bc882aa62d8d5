/*
 * Grows a value that stays null while empty, holds a lone element bare, and becomes an ArrayList
 * once a second element is added.
 */
package unnamed

internal object InlineList {
    fun box(v: Any? = null): Any? =
        v

    fun plus(`this`: Any?, element: Any?): Any? {
        return if (`this` == null) {
            box(element)
        } else if (`this` is ArrayList<*>) {
            (`this` as ArrayList<Any?>).add(element)
            box(`this`)
        } else {
            val created = ArrayList<Any?>(4)
            created.add(`this`)
            created.add(element)
            box(created)
        }
    }
}
