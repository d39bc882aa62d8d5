package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The phonebook with its group tree, as the v2 phonebook call answers.
 */
class ContactsAndGroupsResponse(
    @SerializedName(value = "contacts", alternate = ["phonebook", "list"])
    val contacts: List<Contact> = emptyList(),
    @SerializedName("groups")
    val groups: List<ContactGroupResponse> = emptyList()
)
