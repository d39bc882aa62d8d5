package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a change: whether it was made, and why not.
 */
class GenericResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName(value = "msg", alternate = ["message"])
    val message: String? = null
)
