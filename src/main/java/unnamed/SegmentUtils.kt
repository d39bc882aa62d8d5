/*
 * A wrapper compared to CLOSED by identity; reading segment on a closed value throws
 * IllegalStateException.
 */
package unnamed

/**
 * Holds either a segment or the [CLOSED] marker.
 */
@JvmInline
value class SegmentOrClosed<S : Segment<S>>(private val value: Any?) {

    @Suppress("UNCHECKED_CAST")
    val segment: S
        get() {
            if (value === CLOSED) {
                throw IllegalStateException("Does not contain segment")
            }
            return value as S
        }

    val isClosed: Boolean
        get() = value === CLOSED
}
