/*
 * Wraps a remote VirtualMeetingDataSource with an in-memory cache of meetings, status and per-id
 * lookups. virtualMeetingList fills meetingsById and the position order in idsByIndex from the
 * remote. Later list calls are served from that cache until cacheStale is set again by a create,
 * update, delete or clearCache. Create and update write the remote's returned meeting into
 * meetingsById, while delete and update drop entries from both maps through removeMeeting. Search
 * reads only the cache, and get falls back to the remote and then resolves the call description
 * through the memoized fetchStatus.
 */
package com.welsanor.virtualmeeting.data.source

import android.util.SparseArray
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.CallTo
import unnamed.Logger

/**
 * @throws IllegalArgumentException if local not null
 */
class RepoInMemory @Throws(IllegalArgumentException::class) constructor(
    private val remote: VirtualMeetingDataSource,
    private val local: VirtualMeetingDataSource? = null,
) : VirtualMeetingDataSource {

    /**
     * Holds the first non-null fetchStatus result and is reset only by clearCache.
     */
    private var formView: CallTo? = null

    private val attendees = LinkedHashMap<String, Attendee>()
    /**
     * Memoized hasVirtualMeeting answers keyed by id; both true and false answers are kept.
     */
    private val autoDialOutCache = HashMap<String, Boolean>()
    /**
     * Must hold every id found in idsByIndex, or getOrderedMeetings throws.
     */
    private val meetingsById = LinkedHashMap<String, VirtualMeeting>()
    /**
     * Maps a position in the last remote list to a meeting id, in the order the remote returned
     * them, not sorted.
     */
    private val idsByIndex = SparseArray<String>()
    /**
     * True means the next virtualMeetingList asks the remote; it starts true, so the first list
     * call always fetches.
     */
    private val cacheStale = AtomicBoolean(true)

    init {
        // local is read only here, so any non-null value fails construction.
        if (local != null) {
            throw IllegalArgumentException("local repo is not implemented")
        }
    }

    override fun clearCache() {
        super.clearCache()
        // Both maps are emptied below, so the flag must be set to make the next virtualMeetingList
        // refetch instead of serving an empty cache.
        cacheStale.set(true)
        formView = null
        meetingsById.clear()
        idsByIndex.clear()
    }

    /**
     * @throws NetworkRequestException If failure occurred while handling response
     */
    @Throws(NetworkRequestException::class)
    override suspend fun virtualMeetingDelete(ids: List<String>, silentMode: Boolean?): List<Pair<String, Boolean>> {
        val result = remote.virtualMeetingDelete(ids, silentMode)
        // Only counts are compared, so a pair whose Boolean is false still passes and its id is
        // still removed. On a mismatch nothing is removed and the stale flag keeps its previous
        // value.
        if (result.size != ids.size) {
            throw NetworkRequestException("not all meetings have been successfully deleted, " +
                    "${result.size} vs ${ids.size} \n ${result.joinToString()} vs ${ids.joinToString()}", null)
        } else {
            // remove deleted meetings
            removeMeetings(result.map { it.first })
        }
        cacheStale.set(true)
        return result
    }

    /**
     * @throws CancellationException if [VirtualMeeting.id] was not null or blank
     * @throws IllegalArgumentException if remote.virtualMeetingCreate result is invalid or
     * [VirtualMeeting.id] was null or blank and has an entry in cache
     */
    @Throws(CancellationException::class, IllegalArgumentException::class)
    override suspend fun saveVirtualMeeting(meeting: VirtualMeeting): VirtualMeeting {
        // Create takes only a null or blank id; the id stored afterwards is the one the remote
        // returns.
        if (meeting.id.isNullOrBlank().not()) {
            val error = "virtualMeetingCreate meeting id must be null. meeting:$meeting"
            Logger.d(error)
            throw CancellationException(error)
        }
        // if somehow have an entry in cache, throws
        if (meetingsById.containsKey(meeting.id)) {
            // This is reached only with a null or blank id, so it checks whether such a key was
            // stored earlier.
            throw IllegalArgumentException("virtualMeetingCreate " +
                    "already has an entry for id:${meeting.id}. new:$meeting, " +
                    "current:${meetingsById[meeting.id].toString()}")
        }
        // note: code here is duplicated as virtualMeetingUpdate
        val meetingNew = remote.saveVirtualMeeting(meeting)
        if (meetingNew.id.isNullOrEmpty()) {
            throw IllegalArgumentException("remote.virtualMeetingCreate " +
                    "respond meeting id must not be null or blank. meeting:$meeting")
        }
        // The meeting goes into meetingsById but not into idsByIndex, so it shows in ordered
        // results only after the refetch that cacheStale triggers.
        meetingsById[meetingNew.id!!] = meetingNew
        cacheStale.set(true)
        return meetingNew
    }

    /**
     * A null from the remote is not memoized, so the next call asks the remote again.
     */
    override suspend fun fetchStatus(): CallTo? = formView ?: run {
        remote.fetchStatus().also { formView = it }
    }

    override suspend fun virtualMeetingListByType(query: String, type: VirtualMeetingType): List<VirtualMeeting> {
        // The title match is a case-insensitive substring test. Meetings with a null title are
        // dropped, and an empty query keeps every titled meeting.
        val meetings = getOrderedMeetings().filter {
            it.title?.lowercase()?.contains(query.lowercase()) == true
        }
        return filterByType(meetings, type)
    }

    override fun findVirtualMeeting(id: String): VirtualMeeting? = meetingsById[id]

    /**
     * @throws IllegalArgumentException if remote.virtualMeetingUpdate result is invalid
     */
    @Throws(IllegalArgumentException::class)
    override suspend fun updateVirtualMeeting(meeting: VirtualMeeting): VirtualMeeting {
        if (meeting.id.isNullOrBlank()) {
            throw IllegalArgumentException("virtualMeetingUpdate meeting id must not be null or blank")
        }
        val meetingId = meeting.id!!
        // note: code here is duplicated as virtualMeetingCreate
        val meetingNew = remote.updateVirtualMeeting(meeting)
        if (meetingNew.id.isNullOrBlank()) {
            throw IllegalArgumentException("virtualMeetingUpdate " +
                    "respond meeting id must not be null or blank, server error")
        }
        // remove old entry
        removeMeeting(meetingId)
        // The old entry was removed from both maps first, so a changed id leaves no old key
        // behind. The updated meeting is in meetingsById only until the next list refetch.
        meetingsById[meetingNew.id!!] = meetingNew
        cacheStale.set(true)
        return meetingNew
    }

    override suspend fun hasVirtualMeeting(id: String): Boolean = autoDialOutCache[id] ?: run {
        remote.hasVirtualMeeting(id).also { autoDialOutCache[id] = it }
    }

    /**
     * @throws NetworkRequestException If failure occurred while handling response
     * @throws IllegalArgumentException if remote.virtualMeetingList `meeting.id` invalid
     */
    @Throws(NetworkRequestException::class, IllegalArgumentException::class)
    override suspend fun virtualMeetingList(
        start: Int,
        limit: Int,
        query: String?,
        virtualMeetingType: VirtualMeetingType,
        page: Int?
    ): List<VirtualMeeting> {
        if (start != 0 || limit != Int.MAX_VALUE) {
            throw IllegalArgumentException("virtualMeetingList start must be 0 and limit be Int.MAX_VALUE")
        }
        // compareAndSet(false, false) succeeds only when the flag is already false, so it acts as
        // a read. This path returns idsByIndex order, without the start-time sort applied below.
        if (cacheStale.compareAndSet(false, false)) {
            return filterByType(getOrderedMeetings(), virtualMeetingType)
        }

        val result = remote.virtualMeetingList(start, limit, query, virtualMeetingType, page)
        // The flag is cleared before the response entries are checked and stored.
        cacheStale.set(false)

        // update order list
        idsByIndex.clear()
        // The whole cache is replaced by this response, whatever query or page was passed.
        meetingsById.clear()
        result.forEachIndexed { index, meeting ->
            if (meeting.id.isNullOrEmpty()) {
                throw IllegalArgumentException("virtualMeetingList " +
                        "response meeting must have an valid id(not null or empty). meeting:$meeting")
            }
            idsByIndex.put(index, meeting.id!!)
            // below id has checked for not null
            meetingsById[meeting.id!!] = meeting
        }
        // before return, sort
        return filterByType(result.sortedWith(MeetingComparator()), virtualMeetingType)
    }

    /**
     * @throws NetworkRequestException If failure occurred while handling response
     */
    @Throws(NetworkRequestException::class)
    override suspend fun virtualMeetingGet(
        meetingId: String,
        isHost: Boolean,
        page: Int?
    ): VirtualMeeting {
        // The cached entry is served only to non-hosts, and only when every attendee has a
        // non-blank e-mail. Otherwise the meeting is fetched again and replaces the cached entry.
        val meeting: VirtualMeeting = meetingsById[meetingId].let {
            // Example: a cached meeting whose attendees have one non-blank e-mail and one null
            // e-mail fails the all check, so it is fetched again.
            if (it != null &&
                isHost.not() &&
                !it.attendees.isNullOrEmpty() &&
                (it.attendees?.all { attendee -> attendee.attendeeEmail?.isNotBlank() == true } == true)
            ) {
                // cache hit
                it
            } else {
                // The result is stored under the requested meetingId rather than its own id, and
                // it is not added to idsByIndex.
                val meeting = remote.virtualMeetingGet(meetingId, isHost, page)
                // update [meetingsById] entry
                meetingsById[meetingId] = meeting
                meeting
            }
        }

        // Uses the memoized status, so the remote is reached only until a first non-null status is
        // obtained.
        if (meeting.isCallReady().not()) {
            meeting.resolveCallToDescription(fetchStatus())
        }
        return meeting
    }

    private fun filterByType(models: List<VirtualMeeting>, type: VirtualMeetingType): List<VirtualMeeting> {
        val metings = models.filter {
            when(type) {
                // The current time is read per element. A meeting stopping at 10:00, checked at
                // 11:00, is dropped for ON_GOING and kept for every other type; a null stop time
                // is kept for all types.
                VirtualMeetingType.ON_GOING -> it.stopTimeDate?.after(Calendar.getInstance().time) ?: true
                else -> it.stopTimeDate?.before(Calendar.getInstance().time) ?: true
            }
        }

        return metings
    }


    /**
     * Throws IndexOutOfBoundsException when an id in idsByIndex has no entry in meetingsById.
     */
    private fun getOrderedMeetings(): List<VirtualMeeting> = if (idsByIndex.size() == 0) emptyList()
    else {
        // keys may have gaps after removals, so walk the entries by position
        (0 until idsByIndex.size()).map { idsByIndex.valueAt(it) }
            .map { meetingsById[it] ?: throw IndexOutOfBoundsException("Unable to find item id: $it") }
    }

    private fun removeMeeting(id: String) {
        meetingsById.remove(id)
        // Ids absent from the list order, such as those only created or fetched singly, give a
        // negative index and are skipped.
        val index = this.idsByIndex.indexOfValue(id)
        if (index >= 0) {
            idsByIndex.removeAt(index)
        }
        cacheStale.set(true)
    }

    private fun removeMeetings(ids: List<String>) {
        // Each removal sets cacheStale, so any non-empty list leaves the cache stale.
        ids.forEach { id -> removeMeeting(id) }
    }

    private class MeetingComparator : Comparator<VirtualMeeting> {
        /**
         * compareValues places a null start time before any non-null one, so meetings without a
         * start time come first in the ascending sort.
         */
        override fun compare(o1: VirtualMeeting?, o2: VirtualMeeting?): Int =
            compareValues(o1?.startTimeDate, o2?.startTimeDate)
    }

    companion object
}
