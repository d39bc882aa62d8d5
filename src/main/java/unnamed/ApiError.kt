/*
 * Two factories build the error: from for a thrown exception, and fromResponse for an HTTP answer
 * with a failing status. Both of them fill detail, so a caller using them can read detail.message
 * without checking detail for null.
 */
package unnamed

import org.json.JSONObject

/**
 * Error of a server call: a message for the log and, when the server or the failure said more,
 * the detail the screens show.
 */
data class ApiError(val message: String, val detail: Detail? = null) {

    /**
     * What went wrong, as the server put it ("msg" of an error body) or as the exception said;
     * code is the HTTP status, 0 when no answer came.
     */
    data class Detail(val message: String?, val code: Int = 0)

    companion object {
        @JvmStatic
        fun from(exception: Throwable): ApiError {
            // An exception without a message falls back to its class name, so a bare
            // NullPointerException gives "NullPointerException" and code stays 0.
            val message = exception.message ?: exception.javaClass.simpleName
            return ApiError(message, Detail(message))
        }

        /**
         * The error of an HTTP answer that is not a success: the body's "msg" (or "message")
         * when it is JSON, else the status line.
         */
        @JvmStatic
        fun fromResponse(code: Int, statusMessage: String, body: String?): ApiError {
            var serverMessage: String? = null
            if (!body.isNullOrBlank()) {
                serverMessage = try {
                    val json = JSONObject(body)
                    // An empty "msg" falls through to "message", and an empty result of that
                    // becomes null. A body that is not a JSON object throws here and is treated as
                    // having no message.
                    json.optString("msg", "").ifEmpty { json.optString("message", "") }.ifEmpty { null }
                } catch (e: Exception) {
                    null
                }
            }
            // trim drops the trailing space when statusMessage is empty, so code 502 with "" gives
            // "HTTP 502".
            val message = "HTTP $code $statusMessage".trim()
            return ApiError(message, Detail(serverMessage ?: message, code))
        }
    }
}
