package unnamed

import java.io.BufferedInputStream
import java.io.InputStream

/**
 * Stream helpers.
 */
object StreamUtils {

    /** The stream, read through a buffer. */
    @JvmStatic
    fun fromInputStream(input: InputStream): InputStream =
        if (input is BufferedInputStream) input else BufferedInputStream(input)
}
