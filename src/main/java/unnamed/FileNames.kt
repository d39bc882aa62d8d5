package unnamed

import java.net.URLEncoder

/**
 * File names as they travel in requests.
 */
object FileNames {

    /** The name URL-encoded as UTF-8, spaces as "%20". */
    @JvmStatic
    fun encode(name: String): String = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
}
