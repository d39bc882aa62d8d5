/*
 * kotlinx.serialization models of the meeting service's answers to save, list and delete. Every
 * property has a default, so a field missing from the JSON decodes to false, null, 0 or an empty
 * list instead of failing. errors is kept as a raw JsonElement, so any shape decodes, and count is
 * taken as sent without being checked against the list.
 */
package unnamed

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Answer to a meeting create or update: whether it worked and the meeting's id.
 */
@Serializable
class VirtualMeetingSaveResponse(
    @SerialName("success") val isSuccess: Boolean = false,
    @SerialName("id") val virtualMeeting: String? = null,
    @SerialName("msg") val message: String? = null,
    @SerialName("errors") val errors: JsonElement? = null,
)

/**
 * Answer to the meeting list.
 */
@Serializable
class VirtualMeetingListResponse(
    @SerialName("success") val isSuccess: Boolean = false,
    @SerialName("list") val list: List<VirtualMeeting>? = null,
    @SerialName("count") val count: Int = 0,
) {
    /** The meetings, or null when the answer had no list. */
    fun toList(): List<VirtualMeeting>? = list
}

/**
 * Answer to a delete: one result per id, in the order the ids were sent.
 */
@Serializable
class VirtualMeetingDeleteResponse(
    @SerialName("results") val results: List<Result> = emptyList(),
) {
    /**
     * One entry per id sent for deletion. A missing success reads as false, so an entry without
     * the flag counts as not deleted.
     */
    @Serializable
    class Result(
        @SerialName("id") val id: String? = null,
        @SerialName("success") val success: Boolean = false,
    )
}
