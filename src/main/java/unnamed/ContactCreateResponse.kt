package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a new phonebook entry: the entry as stored, with the id it was given.
 */
class ContactCreateResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName(value = "data", alternate = ["contact"])
    val contact: Contact = Contact()
)
