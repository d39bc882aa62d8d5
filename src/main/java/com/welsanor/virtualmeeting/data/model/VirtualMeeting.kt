/*
 * Holds one meeting as the server sends it and as the edit screen changes it. The kotlinx
 * serializers below handle the time fields, the attendees and the call kind, and toRequestMap
 * flattens the same fields into form parameters for a create or update. The call target lives in
 * two places. callType and callNumber are serialized. A transient resolved target is filled only
 * by resolveCallToDescription, the callTo setter and duplicate. A resolved target therefore never
 * survives serialization and has to be resolved again from the form after each load.
 */
package com.welsanor.virtualmeeting.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONArray
import unnamed.CallTo
import unnamed.CallToData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A scheduled ("virtual") meeting: when and where it is, who organises it, who attends and the
 * target it is called at (a kind and a number). [callTo] is that target as the form shows it,
 * resolved from the server's form.
 */
@Serializable
data class VirtualMeeting(
    @SerialName("id") var id: String? = null,
    @SerialName("username") var username: String? = null,
    @SerialName("title") var title: String? = null,
    @SerialName("location") var location: String? = null,
    @SerialName("company") var company: String? = null,
    @SerialName("description") var description: String? = null,
    @SerialName("autodialout") var autodialout: Boolean = false,
    @Serializable(with = MeetingDateSerializer::class)
    @SerialName("start_time") var startTimeDate: Date? = null,
    @Serializable(with = MeetingDateSerializer::class)
    @SerialName("stop_time") var stopTimeDate: Date? = null,
    @SerialName("access_code") var accessCode: String? = null,
    @SerialName("attendees") var attendees: List<@Serializable(with = AttendeeItemSerializer::class) Attendee>? = null,
    @Serializable(with = CallTypeItemSerializer::class)
    @SerialName("call_type") var callType: CallType? = null,
    @SerialName("call_number") var callNumber: String? = null,
    @Transient var errorMessage: String? = null,
) {
    /**
     * Transient and declared in the body rather than the constructor, so serialization, copy,
     * equals and hashCode all leave it out.
     */
    @Transient
    private var resolvedCallTo: CallToData? = null

    /**
     * The call target; setting it sets the kind and the number as well.
     */
    var callTo: CallToData?
        get() = resolvedCallTo ?: callType?.let { type -> CallToData(type, callNumber ?: "", callNumber) }
        set(value) {
            // Setting null clears only the resolved target and keeps callType and callNumber, so
            // the getter then builds a plain target from them on every read.
            resolvedCallTo = value
            if (value != null) {
                // The kind and number follow the new target, so toRequestMap sends what was
                // chosen.
                callType = value.callType()
                callNumber = value.value()
            }
        }

    /** Whether the call target carries the label the server's form gives it. */
    fun isCallReady(): Boolean = resolvedCallTo != null || callType == null

    /** Takes the label of the call target from the form; an unknown target stays as it is. */
    fun resolveCallToDescription(form: CallTo?) {
        // With no kind there is nothing to resolve; isCallReady already counts that case as ready.
        val type = callType ?: return
        // A null form or no match leaves any earlier resolved target in place, and a match never
        // changes callNumber.
        form?.find(type, callNumber)?.let { resolvedCallTo = it }
    }

    /** A copy whose attendee list is its own; the call target goes along. */
    fun duplicate(): VirtualMeeting = copy(attendees = attendees?.let { ArrayList(it) }).also {
        // copy() takes only constructor properties, so the resolved target is carried over by
        // hand; the attendee objects themselves are still shared by both lists.
        it.resolvedCallTo = resolvedCallTo
    }

    /**
     * The form parameters of a create or update: the number goes under the field key of its kind
     * (none for the user's own extension), the attendees as a JSON array.
     */
    fun toRequestMap(): Map<String, String> {
        // Keeps insertion order, so the parameters come out in the order written below.
        val map = LinkedHashMap<String, String>()
        // The username is sent only when set, while the text fields below are always sent, as an
        // empty string when null.
        username?.let { map["username"] = it }
        map["title"] = title ?: ""
        map["location"] = location ?: ""
        map["company"] = company ?: ""
        map["description"] = description ?: ""
        map["autodialout"] = if (autodialout) "1" else "0"
        // Times are sent only when set, in the same format the serializer reads and writes.
        startTimeDate?.let { map["start_time"] = MeetingDateSerializer.format(it) }
        stopTimeDate?.let { map["stop_time"] = MeetingDateSerializer.format(it) }
        // With no callType, neither call_type nor any number field is sent.
        callType?.let { type ->
            map["call_type"] = type.typeValue
            type.typeFieldKey?.let { key -> map[key] = callNumber ?: "" }
        }
        // attendees is always sent, as "[]" when the list is null or empty.
        val array = JSONArray()
        attendees?.forEach { array.put(it.toJson()) }
        map["attendees"] = array.toString()
        return map
    }

    companion object {
        /** A new meeting: from the next full hour for one hour, at the user's own extension. */
        fun newInstance(): VirtualMeeting {
            // Example: at 14:37:20 the minutes, seconds and milliseconds are cleared to 14:00:00
            // and an hour is added, giving 15:00; at 23:37 the add rolls over to 00:00 of the next
            // day.
            val start = Calendar.getInstance().apply {
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                add(Calendar.HOUR_OF_DAY, 1)
            }
            // Cloned so that adding to the stop time leaves start as it is; in the example the
            // stop becomes 16:00.
            val stop = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
            return VirtualMeeting(
                startTimeDate = start.time,
                stopTimeDate = stop.time,
                attendees = ArrayList(),
                callType = CallType.MY_EXTENSION
            )
        }
    }
}

/**
 * Meeting times as the server writes them: "yyyy-MM-dd HH:mm:ss" in the device's time zone.
 */
object MeetingDateSerializer : KSerializer<Date> {
    override val descriptor = PrimitiveSerialDescriptor("MeetingDate", PrimitiveKind.STRING)

    /**
     * A new formatter on each call, because a SimpleDateFormat keeps mutable state while it works
     * and one instance is not meant to be shared between threads.
     */
    private fun formatter() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun format(date: Date): String = formatter().format(date)

    override fun serialize(encoder: Encoder, value: Date) = encoder.encodeString(format(value))

    override fun deserialize(decoder: Decoder): Date = formatter().parse(decoder.decodeString())!!
}

/** An attendee as the meeting lists it: all seven fields, by [Attendee.AttendeeSerializer]. */
object AttendeeItemSerializer : KSerializer<Attendee> by Attendee.AttendeeSerializer.INSTANCE

/** A call kind as its type value, by [CallType]'s serializer. */
object CallTypeItemSerializer : KSerializer<CallType> by CallType.CallTypeSerializer()
