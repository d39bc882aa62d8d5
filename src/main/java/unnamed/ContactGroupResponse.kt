package unnamed

import com.google.gson.annotations.SerializedName

/**
 * A phonebook group as the server sends it: a tree, each group holding its sub-groups.
 */
class ContactGroupResponse(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("code")
    val code: String = "",
    @SerializedName(value = "children", alternate = ["groups"])
    val children: List<ContactGroupResponse> = emptyList()
)
