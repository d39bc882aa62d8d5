/*
 * Keeps the speed dial screen's lists, selection and pending actions. refresh fetches the user's
 * and the global lists at the same time and counts the answers in pendingFetches. publish splits
 * each list with isParking into speedDialLists and callParkingLists, the latter as SpeedDialEntry.
 * Selection is stored on the SpeedDial objects themselves, and the selection LiveData is rebuilt
 * from both raw lists. Row positions map through shownSpeedDials, and parking rows through
 * parkingSpeedDial.
 */
package com.welsanor.call.parking

import android.app.Activity
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welsanor.call.R
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppSettings
import unnamed.Contact2
import unnamed.Logger
import unnamed.SpeedDial
import unnamed.SpeedDialEntry

/**
 * The speed dial screen's state: the user's and the global speed dials (first and second of each
 * pair), those whose number is a parking spot of the server's range shown apart as call parkings,
 * the edit mode with its selection, and the actions a row asks for. Calls and chats need the
 * activity, so a row's action sets a trigger that the activity answers with runPrimaryAction (an
 * audio call), runSecondaryAction (a video call) or runContactAction (a chat).
 */
class SpeedDialViewModel(private val application: FrsipApplication) : ViewModel() {
    private val repository = SpeedDialRepository.getOrCreate(application)
    /**
     * Lazy, so ContactsRepository is created only when the first call or chat action runs.
     */
    private val contactsRepository: ContactsRepository by lazy { ContactsRepository.create(application, application) }

    private val speedDialLists = MutableLiveData<Pair<List<SpeedDial>?, List<SpeedDial>?>>()
    private val callParkingLists = MutableLiveData<Pair<List<SpeedDialEntry>?, List<SpeedDialEntry>?>>()
    private val placeHolder = MutableLiveData(false)
    private val refreshingState = MutableLiveData(false)
    private val editModeState = MutableLiveData(false)
    private val listUpdateState = MutableLiveData(false)
    private val primaryTrigger = MutableLiveData(false)
    private val secondaryTrigger = MutableLiveData(false)
    private val contactTrigger = MutableLiveData(false)
    private val selection = MutableLiveData<List<SpeedDial>>(emptyList())
    private val toast = MutableLiveData("")
    private val error = MutableLiveData("")

    /**
     * The raw lists, parking entries included; a failed fetch leaves the previous list here.
     */
    private var userSpeedDials: List<SpeedDial> = emptyList()
    private var globalSpeedDials: List<SpeedDial> = emptyList()
    /**
     * Both flags are set by the view and start true; the placeholder changes only when
     * updatePlaceHolder runs.
     */
    private var speedDialEmpty = true
    private var callParkingEmpty = true
    /**
     * 0 when idle, 2 right after refresh starts, and each answer takes one off.
     */
    private var pendingFetches = 0
    private var pickedContact: Contact2? = null
    private var pickedSpeedDial: SpeedDial? = null

    fun speedDials(): MutableLiveData<Pair<List<SpeedDial>?, List<SpeedDial>?>> = speedDialLists

    fun callParkings(): MutableLiveData<Pair<List<SpeedDialEntry>?, List<SpeedDialEntry>?>> = callParkingLists

    fun placeHolderVisible(): LiveData<Boolean> = placeHolder

    fun refreshing(): LiveData<Boolean> = refreshingState

    fun editMode(): MutableLiveData<Boolean> = editModeState

    /**
     * The same LiveData as editMode().
     */
    fun getEditMode(): MutableLiveData<Boolean> = editModeState

    fun listUpdate(): MutableLiveData<Boolean> = listUpdateState

    fun primaryActionTrigger(): MutableLiveData<Boolean> = primaryTrigger

    fun secondaryActionTrigger(): MutableLiveData<Boolean> = secondaryTrigger

    fun contactActionTrigger(): MutableLiveData<Boolean> = contactTrigger

    fun selectedItems(): LiveData<List<SpeedDial>> = selection

    fun toastMessage(): MutableLiveData<String> = toast

    fun errorMessage(): MutableLiveData<String> = error

    fun selectedContact(): Contact2? = pickedContact

    fun selectedSpeedDial(): SpeedDial? = pickedSpeedDial

    fun setSpeedDialEmpty(empty: Boolean) {
        speedDialEmpty = empty
    }

    fun setCallParkingEmpty(empty: Boolean) {
        callParkingEmpty = empty
    }

    /** The placeholder shows only when both lists are empty. */
    fun updatePlaceHolder() {
        placeHolder.value = speedDialEmpty && callParkingEmpty
    }

    /**
     * Fetches the user's and the global speed dials again; the lists are published when both
     * answers are in (a failed fetch keeps its previous list and shows the error).
     */
    fun refresh() {
        // A refresh asked for while one runs is dropped, not queued.
        if (pendingFetches > 0) return
        pendingFetches = 2
        refreshingState.value = true
        repository.fetchSpeedDials(object : SpeedDialRepository.ArrayCallback {
            override fun onSuccess(response: JSONArray) {
                userSpeedDials = SpeedDial().parseJson(response)
                onFetched()
            }

            override fun onError(error: String) {
                onFetchFailed(error)
            }
        })
        repository.fetchGlobalSpeedDials(object : SpeedDialRepository.ArrayCallback {
            override fun onSuccess(response: JSONArray) {
                globalSpeedDials = SpeedDial().parseJsonArray(response, true)
                onFetched()
            }

            override fun onError(error: String) {
                onFetchFailed(error)
            }
        })
    }

    /**
     * A failure still counts as an answer, so refreshing ends even when both fetches fail.
     */
    private fun onFetchFailed(message: String) {
        Logger.warn("Speed dials not fetched: %s", message)
        error.value = application.getString(R.string.speed_dial_fetch_failed)
        onFetched()
    }

    private fun onFetched() {
        // Example: the user list answers first and the count goes 2 to 1, then returns; the global
        // list answers, the count reaches 0 and both lists are published.
        pendingFetches--
        if (pendingFetches > 0) return
        refreshingState.value = false
        publish()
    }

    /**
     * Settings are read on every call, so a changed range or switch applies at the next publish;
     * with parking disabled every entry stays a speed dial.
     */
    private fun isParking(speedDial: SpeedDial): Boolean =
        AppSettings.isCallParkingEnabled(application) &&
            speedDial.isInRange(AppSettings.getParkingSpotStart(application), AppSettings.getParkingSpotEnd(application))

    private fun publish() {
        // Example: with parking enabled and the range 700 to 709, a user list [701, 0612] gives
        // speed dials [0612] and parkings [701].
        speedDialLists.value = Pair(userSpeedDials.filterNot(::isParking), globalSpeedDials.filterNot(::isParking))
        callParkingLists.value = Pair(
            userSpeedDials.filter(::isParking).map { SpeedDialEntry(it.getLabel(), it.getNumber()) },
            globalSpeedDials.filter(::isParking).map { SpeedDialEntry(it.getLabel(), it.getNumber()) }
        )
        // The selection is rebuilt from the objects now held, since a fetch replaces them.
        updateSelection()
    }

    /** The speed dial rows in the order the screen shows them: pinned entries first. */
    private fun shownSpeedDials(): List<SpeedDial> {
        val lists = speedDialLists.value ?: return emptyList()
        // sortedBy puts false, meaning pinned, first and keeps the user-then-global order
        // otherwise; toggleSelection's positions rely on this order matching the screen.
        return ((lists.first ?: emptyList()) + (lists.second ?: emptyList())).sortedBy { !it.isPinned() }
    }

    private fun parkingSpeedDial(entry: SpeedDialEntry): SpeedDial? =
        (userSpeedDials + globalSpeedDials).firstOrNull { it.getNumber() == entry.number && isParking(it) }

    private fun updateSelection() {
        // Parking entries count too, so deleteSelected can remove them.
        selection.value = (userSpeedDials + globalSpeedDials).filter { it.isSelected() }
    }

    /** Selects or unselects the speed dial row at [position]; locked entries stay out. */
    fun toggleSelection(position: Int) {
        val speedDial = shownSpeedDials().getOrNull(position) ?: return
        if (speedDial.isLocked()) return
        speedDial.setSelected(!speedDial.isSelected())
        updateSelection()
    }

    /**
     * An entry with no speed dial behind it counts as locked, so it cannot be selected.
     */
    fun isParkingLocked(entry: SpeedDialEntry): Boolean = parkingSpeedDial(entry)?.isLocked() ?: true

    fun isParkingSelected(entry: SpeedDialEntry): Boolean = parkingSpeedDial(entry)?.isSelected() ?: false

    fun toggleParkingSelection(entry: SpeedDialEntry) {
        val speedDial = parkingSpeedDial(entry) ?: return
        if (speedDial.isLocked()) return
        speedDial.setSelected(!speedDial.isSelected())
        updateSelection()
    }

    fun selectAll() {
        (userSpeedDials + globalSpeedDials).forEach { it.setSelected(!it.isLocked()) }
        updateSelection()
    }

    fun clearSelection() {
        (userSpeedDials + globalSpeedDials).forEach { it.setSelected(false) }
        updateSelection()
    }

    /** Removes the selected entries from the user's list on the server, then leaves edit mode. */
    fun deleteSelected() {
        val selected = selection.value ?: emptyList()
        // With nothing selected, no request is sent.
        if (selected.isEmpty()) return
        refreshingState.value = true
        repository.removeSpeedDials(selected, object : SpeedDialRepository.ObjectCallback {
            override fun onSuccess(response: JSONObject) {
                refreshingState.value = false
                toast.value = application.getString(R.string.speed_dial_deleted)
                // Edit mode ends only on success; on failure the selection and edit mode stay as
                // they are.
                editModeState.value = false
                refresh()
            }

            override fun onError(error: String) {
                refreshingState.value = false
                Logger.warn("Speed dials not deleted: %s", error)
                this@SpeedDialViewModel.error.value = application.getString(R.string.speed_dial_update_failed)
            }
        }, System.currentTimeMillis(), selected.size.toLong())
    }

    /** The contact's numbers, each once, as the speed dials to add for it. */
    fun contactNumbers(contact: Contact2): List<String> = contact.getNumbers(application).keys.toList()

    /** Adds a speed dial named after the contact for each of [numbers]. */
    fun addContact(contact: Contact2, numbers: List<String>) {
        // Without numbers the user sees an error and nothing is sent.
        if (numbers.isEmpty()) {
            error.value = application.getString(R.string.speed_dial_no_number)
            return
        }
        // Every speed dial added here carries the contact's display name.
        val name = contact.getDisplayName(application)
        val callback = object : SpeedDialRepository.ObjectCallback {
            override fun onSuccess(response: JSONObject) {
                toast.value = application.getString(R.string.new_speed_dial_added)
                refresh()
            }

            override fun onError(error: String) {
                Logger.warn("Speed dial not added: %s", error)
                this@SpeedDialViewModel.error.value = application.getString(R.string.speed_dial_update_failed)
            }
        }
        numbers.forEachIndexed { index, number ->
            // The repository sends its whole list each time, so the last request carries them all.
            repository.addSpeedDial(SpeedDial(name, number), if (index == numbers.size - 1) callback else null)
        }
    }

    /** The contact's numbers with their labels, e.g. "Mobile: 0612, SMS: 0613". */
    fun getContactNumberText(contact: Contact2): String =
        contact.getNumbers(application).entries.joinToString(", ") { "${it.value}: ${it.key}" }

    fun getSpeedDialNumberText(speedDial: SpeedDial): String = speedDial.getNumber()

    /** A contact can be written to in the chat or, with an SMS number, by SMS. */
    fun canSendMessage(contact: Contact2): Boolean = contact.imUser.isNotEmpty() || contact.hasSmsNumber

    fun loadContactImage(imageView: ImageView, username: String, isGroup: Boolean, defaultImageResId: Int) {
        repository.loadSmallAvatar(imageView, username, isGroup, defaultImageResId, null)
    }

    fun callContact(contact: Contact2) {
        // The pick is stored and the other kind cleared, so the activity finds exactly one of
        // selectedContact and selectedSpeedDial; the trigger is set true and never reset here.
        pickedContact = contact
        pickedSpeedDial = null
        primaryTrigger.value = true
    }

    fun callSpeedDial(speedDial: SpeedDial) {
        // Same pattern as callContact, with the speed dial as the pick.
        pickedContact = null
        pickedSpeedDial = speedDial
        primaryTrigger.value = true
    }

    fun videoCallContact(contact: Contact2) {
        pickedContact = contact
        pickedSpeedDial = null
        secondaryTrigger.value = true
    }

    fun videoCallSpeedDial(speedDial: SpeedDial) {
        pickedContact = null
        pickedSpeedDial = speedDial
        secondaryTrigger.value = true
    }

    fun messageContact(contact: Contact2) {
        pickedContact = contact
        pickedSpeedDial = null
        contactTrigger.value = true
    }

    /**
     * The number and name are chosen by the activity, from the pick made before the trigger.
     */
    fun runPrimaryAction(activity: Activity, number: String, name: String) {
        contactsRepository.startAudioCall(activity, number, name)
    }

    fun runSecondaryAction(activity: Activity, number: String, name: String) {
        contactsRepository.startVideoCall(activity, number, name)
    }

    /** Opens the chat with the contact, or the SMS conversation with its SMS number. */
    fun runContactAction(activity: Activity, contact: Contact2) {
        // The chat user takes precedence; otherwise the SMS number is prefixed, e.g. "0613" gives
        // "sms_0613". canSendMessage tells whether either exists.
        val user = if (contact.imUser.isNotEmpty()) contact.imUser else "sms_" + contact.smsNumber
        contactsRepository.startConversation(activity, user)
    }
}
