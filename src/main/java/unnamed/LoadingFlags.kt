/*
 * Keeps several loading states in one Int: each LoadingFlag holds a bit that BitFlags ORs in or
 * masks out.
 */
package unnamed

/**
 * One bit of a set of loading states.
 */
class LoadingFlag(val value: Int)

/**
 * A set of [LoadingFlag]s kept as the OR of their bits; [value] is 0 when none is set.
 */
class BitFlags {
    var value: Int = 0
        private set

    fun add(flag: LoadingFlag) {
        value = value or flag.value
    }

    fun remove(flag: LoadingFlag) {
        // Clears only the flag's bits: removing 0b0010 from 0b0110 leaves 0b0100.
        value = value and flag.value.inv()
    }
}
