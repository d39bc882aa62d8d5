/*
 * Builds a scrollable debug screen whose buttons call the meeting repository and the contact
 * provider, then report each result through the log and a toast. onCreateView fills a vertical
 * LinearLayout by calling local helper functions, and each helper adds one button, or the query
 * field, to that layout. The layout is then wrapped in a ScrollView. Repository buttons share one
 * lazily built repo, contact buttons share one lazily built FrsipContactProvider, and both objects
 * call requireContext on first use, so the fragment must be attached by then. Each action runs in
 * a coroutine started with launch on the fragment, and the toast appears only after the suspending
 * call returns or throws.
 */
package com.welsanor.virtualmeeting.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.virtualmeeting.data.contacts.frsipcontact.FrsipContactProvider
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.AttendeeRole
import com.welsanor.virtualmeeting.data.model.CallType
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import com.welsanor.virtualmeeting.data.source.RepoInMemory
import com.welsanor.virtualmeeting.data.source.RepoRemote
import com.welsanor.virtualmeeting.data.source.VirtualMeetingDataSource

import java.text.DateFormat
import java.util.Date

import kotlin.random.Random

import kotlinx.coroutines.launch

import unnamed.BaseMvpFragment
import unnamed.Logger
import unnamed.setPaddingAll

class VirtualMeetingDebugFrag : BaseMvpFragment() {

    /**
     * Seeded with the current time, so different fragment instances draw different sequences; its
     * only use is the last constructor argument of the test meeting.
     */
    private val random = Random(System.currentTimeMillis())

    /**
     * Lazy because requireContext throws before the fragment is attached; the username is read on
     * first access, which happens when createMeeting builds its meeting during onCreateView.
     */
    private val profileId by lazy {
        Profile.getUsername(requireContext())
    }

    /**
     * Default-locale date and time format, used to stamp the text fields of the created meeting so
     * that saves made at different times can be told apart.
     */
    private val dateFormat = DateFormat.getInstance()

    private val layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = 20
        bottomMargin = 20
    }

    /**
     * One shared instance, so the query field and the contact buttons all act on the same provider
     * object.
     */
    private val mFrsipContactProvider: FrsipContactProvider by lazy { FrsipContactProvider(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Children are added in the order the helpers below are called, so the on-screen order
        // follows that call order.
        return LinearLayout(requireContext()).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
            setPaddingAll(100)

            // Inside Button.apply, addView is not a Button method, so it resolves to the enclosing
            // LinearLayout and attaches the new button there; the button itself is returned.
            fun createDebugButton(
                title: String,
                func: (View) -> Unit
            ) = Button(requireContext()).apply {
                text = title
                setOnClickListener(func)
                addView(this)
            }

            // Fixed id shared by the get button's label and its repository call.
            val getID = "41"
            fun createMeetingGet(api: String) = createDebugButton(
                "$api with id:$getID"
            ) {
                launch {
                    // Elapsed time is measured in nanoseconds around the suspending call; for
                    // example, a start of 1_000_000 and an end of 3_500_000 give "took 2500000
                    // ns".
                    val start = System.nanoTime()
                    val result = repo.virtualMeetingGet(getID, false, null)
                    val took = System.nanoTime() - start
                    val msg = "$api result:$result, took $took ns"
                    Logger.log(msg)
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                }
            }

            fun createMeeting(api: String) {
                // The meeting is built once while the view is created, not on each click, so every
                // click saves the same object with the same start time, title and random number.
                val start2 = Date()
                // 10 * 60 * 1000 = 600000 ms, so the meeting ends ten minutes after it starts.
                val end = Date(start2.time + (10 * 60 * 1000))
                val stringStart = dateFormat.format(start2)
                val attendees = arrayListOf<Attendee>()
                // the mapped attendees are not added, the meeting is created with an empty list
                (0..1).map {
                    Attendee(
                        "AttendeeName_$it",
                        "$it@$it.$it.com",
                        "000$it",
                        if (it % 3 == 0) {
                            AttendeeRole.ORGANIZER
                        } else {
                            AttendeeRole.ATTENDEE
                        },
                        false,
                        null,
                        null
                    )
                }
                // random.nextInt(8000) returns 0..7999, and adding 1000 gives a value from 1000 to
                // 8999, passed as a string in the last position.
                val testVirtualMeeting = VirtualMeeting(
                    null,
                    profileId,
                    "title $stringStart",
                    "location $stringStart",
                    "company $stringStart",
                    "description $stringStart",
                    true,
                    start2,
                    end,
                    null,
                    attendees,
                    CallType.VIDEO_CONFERENCE,
                    (random.nextInt(8000) + 1000).toString()
                )
                // The click handler captures testVirtualMeeting from above, so repeated clicks
                // pass the identical instance to saveVirtualMeeting.
                createDebugButton(api) {
                    launch {
                        val start = System.nanoTime()
                        val result = repo.saveVirtualMeeting(testVirtualMeeting)
                        val took = System.nanoTime() - start
                        val msg = "$api result:$result, took $took ns"
                        Logger.log(msg)
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            fun virtualMeetingList(list: String) = createDebugButton("$list 2-3") {
                launch {
                    val start = System.nanoTime()
                    // Passes fixed arguments 2 and 3 with VirtualMeetingType.ON_GOING; the label's
                    // "2-3" mirrors these two numbers.
                    val result = repo.virtualMeetingList(2, 3, null, VirtualMeetingType.ON_GOING, null)
                    val took = System.nanoTime() - start
                    val msg = "$list 2-3 result:$result, took $took ns"
                    Logger.log(msg)
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                }
            }

            fun virtualMeetingListAll(list: String) = createDebugButton("$list all") {
                launch {
                    val start = System.nanoTime()
                    // Same call as the button above, except that it passes 0 and Int.MAX_VALUE in
                    // place of 2 and 3.
                    val result = repo.virtualMeetingList(0, Int.MAX_VALUE, null, VirtualMeetingType.ON_GOING, null)
                    val took = System.nanoTime() - start
                    val msg = "$list all result:$result, took $took ns"
                    Logger.log(msg)
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                }
            }

            fun showFormView(api: String) = createDebugButton(api) {
                launch {
                    val start = System.nanoTime()
                    // The button shows the caller's label, but the repository method it times and
                    // reports is fetchStatus.
                    val result = repo.fetchStatus()
                    val took = System.nanoTime() - start
                    val msg = "$api result:$result, took $took ns"
                    Logger.log(msg)
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                }
            }

            fun deleteMeeting(delete: String) {
                val ids = listOf("41", "42")
                // joinToString uses ", " by default, so the label reads "... 41, 42", and the same
                // list is passed to the delete call.
                val api = "$delete ${ids.joinToString()}"
                createDebugButton(api) {
                    launch {
                        val start = System.nanoTime()
                        val result = repo.virtualMeetingDelete(ids, null)
                        val took = System.nanoTime() - start
                        val msg = "$api result:$result, took $took ns"
                        Logger.log(msg)
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // All six repository buttons go through the same lazy repo, so the first click builds
            // RepoInMemory around RepoRemote.
            createMeetingGet("inmemory virtualMeetingGet")
            createMeeting("inmemory virtualMeetingCreate")
            virtualMeetingList("inmemory virtualMeetingList")
            virtualMeetingListAll("inmemory virtualMeetingList")
            showFormView("inmemory virtualMeetingFormView")
            deleteMeeting("inmemory virtualMeetingDelete")

            fun onInit(api: String) = createDebugButton("$api.onInit(requireContext)") {

            }

            fun getCount(api: String) = createDebugButton("$api.getCount()") {
                // Exceptions from the provider are caught inside the coroutine and shown as a long
                // toast with the exception's localized message instead of propagating.
                launch {
                    try {
                        val count = mFrsipContactProvider.getCount()
                        Toast.makeText(requireContext(), "$api.getCount(), count:$count", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            fun getContacts(api: String) = createDebugButton("$api.getContacts()") {
                launch {
                    try {
                        val contacts = mFrsipContactProvider.getContacts()
                        Toast.makeText(
                            requireContext(),
                            "$api.getContacts(), count:${contacts.size}",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            fun getContacts2(api: String) = createDebugButton("$api.getContacts(2, 10)") {
                launch {
                    try {
                        // The same provider call as the button above, but with the fixed arguments
                        // 2 and 10, as printed in the label.
                        val contacts = mFrsipContactProvider.getContacts(2, 10)
                        Toast.makeText(
                            requireContext(),
                            "$api.getContacts(2, 10), count:${contacts.size}",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // Text field that queries the provider on every edit; it is added below the contact
            // buttons because it is created last.
            fun query(api: String) = EditText(requireContext()).apply {
                hint = "query mFrsipContactProvider"
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // Each text change starts a new coroutine that is never cancelled, so
                        // typing three characters runs onInit, setQuery and getContacts three
                        // times, and those runs may finish in any order.
                        launch {
                            try {
                                mFrsipContactProvider.onInit()
                                // A null CharSequence is passed on as a null query instead of an
                                // empty string.
                                mFrsipContactProvider.setQuery(s?.toString())
                                val contacts = mFrsipContactProvider.getContacts()
                                Toast.makeText(
                                    requireContext(),
                                    "term:$s, count:${contacts.size}",
                                    Toast.LENGTH_LONG
                                ).show()
                            } catch (e: Exception) {
                                Toast.makeText(requireContext(), e.localizedMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
                // As with the buttons, addView resolves to the enclosing LinearLayout because
                // EditText has no addView.
                addView(this)
            }

            "mFrsipContactProvider".apply {
                // Inside String.apply, this is the string itself, so it becomes the label prefix,
                // for example "mFrsipContactProvider.onInit(requireContext)".
                onInit(this)
            }

            "mFrsipContactProvider".apply {
                getCount(this)
            }

            "mFrsipContactProvider".apply {
                getContacts(this)
            }

            "mFrsipContactProvider".apply {
                getContacts2(this)
            }

            "mFrsipContactProvider".apply {
                query(this)
            }
        }.let {
            // The content is wrapped in a ScrollView so a screen too short for every button can
            // still scroll; the return inside let returns from onCreateView.
            val verticalScrollView = ScrollView(requireContext())
            verticalScrollView.addView(
                it,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            return verticalScrollView
        }
    }

    /**
     * Lazy, so RepoInMemory and its RepoRemote are created on the first repository click, when the
     * fragment is attached and requireContext succeeds.
     */
    private val repo: VirtualMeetingDataSource by lazy {
        RepoInMemory(RepoRemote(requireContext(), false))
    }
}
