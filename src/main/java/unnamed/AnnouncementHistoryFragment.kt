/*
 * Shows one announcement history entry and acknowledges it once. onActivityCreated binds the text
 * views, then picks the entry from the announcement cache using the "position" and "isMissedCall"
 * arguments, shows it and calls acknowledgeAnnouncement. Acknowledging marks matching cached
 * entries as read and refreshes the activity's missed calls. When the entry needs acknowledgement,
 * it also lowers the stored unread count and sends a network acknowledgement. The activity must be
 * a RootMainActivity, since onStart, onStop and acknowledgeAnnouncement cast to it.
 */
package unnamed

import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.welsanor.frsiplibrary.network.NetworkClient
import com.welsanor.frsiplibrary.profile.Profile
import welsanor.com.root.R
import org.json.JSONObject
import org.linphone.RootApplication
import org.linphone.RootMainActivity

class AnnouncementHistoryFragment : Fragment() {

    /**
     * These views are bound in onActivityCreated and stay null until then, so showAnnouncement
     * called earlier skips every view through the safe calls.
     */
    private var timeText: TextView? = null
    private var codeText: TextView? = null
    private var titleText: TextView? = null
    private var contentText: TextView? = null
    /**
     * This is a plain field and is not saved in a Bundle, so it survives only while this fragment
     * instance does; a new instance starts at false and acknowledges again.
     */
    private var acknowledged = false

    /**
     * Installs this fragment's toolbar as the activity's action bar. onStop clears it again before
     * calling super.
     */
    override fun onStart() {
        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        (activity as RootMainActivity).setSupportActionBar(toolbar)
        val actionBar = (activity as RootMainActivity).supportActionBar
        if (actionBar != null) {
            // The title is blanked so the bar shows only the up arrow over the fragment's own
            // layout.
            actionBar.setTitle("")
            actionBar.setDisplayHomeAsUpEnabled(true)

        }

        super.onStart()
    }

    override fun onStop() {
        (activity as RootMainActivity).setSupportActionBar(null)
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_annoucement_history_detail, container, false)
    }


    fun showAnnouncement(announcement: AnnouncementHistory) {
        timeText?.text = announcement.getTime()
        titleText?.text = announcement.getTitle()
        contentText?.text = announcement.getContent()

        // If both name parts are empty this gives " ", which trims to empty and triggers the
        // fallback below.
        var senderText: CharSequence? = announcement.getSenderFirstName() + " " + announcement.getSenderLastName()
        var code = senderText
        codeText?.let {
            // Falls back to the looked-up contact name, then to the raw sender
            if (senderText!!.trim().isEmpty()) {
                senderText = (requireActivity().application as RootApplication).getContactName(announcement.getSender())
                if (senderText == null || senderText!!.isEmpty()) {
                    senderText = announcement.getSender()
                }
                code = senderText
            }
            it.text = code
        }
    }

    fun acknowledgeAnnouncement(announcement: AnnouncementHistory) {
        val isMissedCall: Boolean? = arguments?.getBoolean("isMissedCall")
        // The key is the username followed by the isMissedCall argument, e.g. "user" gives
        // "userfalse". It matches the key built in onActivityCreated.
        val key: String = Profile.getUsername(requireContext()) + isMissedCall
        // The cached items are changed in place and then the same list is stored back under the
        // key.
        val missedCallList = AlarmHistoryRepository.getAnnouncementCache().getList(key) as ArrayList<AnnouncementHistory>
        if (announcement.isUnread()) {
            // Each item whose id matches is cleared, not just the first one.
            for (item in missedCallList) {
                if (item.getId() == announcement.getId()) {
                    item.setUnread(false)
                }
            }
            AlarmHistoryRepository.getAnnouncementCache().setList(key, missedCallList)
            (requireActivity() as RootMainActivity).refreshMissedCalls()
        }

        if (announcement.needsAcknowledgement()) {
            // This is a read-then-write of the stored count, lowered by one per acknowledged
            // announcement.
            Profile.setUnreadAnnouncementCount(requireContext(), Profile.getUnreadAnnouncementCount(requireContext()) - 1)
            sendAcknowledgement(announcement.getId())
        }
    }

    fun sendAcknowledgement(id: String) {
        val androidId = Settings.System.getString(requireActivity().contentResolver, Settings.Secure.ANDROID_ID)

        // The result goes to AcknowledgeCallback, which only logs it.
        NetworkClient.acknowledgeAnnouncement(requireContext(), Profile.getUsername(requireContext()), id, androidId, AcknowledgeCallback())
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        timeText = view?.findViewById(R.id.tvllAnnoucementHistoryAlertCodeHistoryTime)
        codeText = view?.findViewById(R.id.tvAnnoucementHistoryAlertCode)
        titleText = view?.findViewById(R.id.tvAnnoucementHistoryTitle)
        contentText = view?.findViewById(R.id.tvAnnoucementHistoryContent)


        // getInt gives 0 for a missing key, and the "?: 0" below covers missing arguments, so both
        // cases show the first entry.
        val position: Int? = arguments?.getInt("position")
        val isMissedCall: Boolean? = arguments?.getBoolean("isMissedCall")
        // When arguments are null the key ends in "null", for example "usernull", and it will not
        // match the lists stored under "true" or "false".
        val key: String = Profile.getUsername(requireContext()) + isMissedCall
        val announcementList = AlarmHistoryRepository.getAnnouncementCache().getList(key)
        val announcement: AnnouncementHistory = announcementList.get(position ?: 0) as AnnouncementHistory
        showAnnouncement(announcement)

        // The whole sender row is hidden when the raw sender is empty, even though
        // showAnnouncement already wrote a fallback name into it.
        if (announcement.getSender().isEmpty()) {
            view?.findViewById<View>(R.id.llAnnoucementHistorySender)?.visibility = View.GONE
        }

        // Runs only the first time onActivityCreated runs for this fragment instance.
        if (!acknowledged) {
            acknowledged = true
            acknowledgeAnnouncement(announcement)
        }
    }

    /**
     * Neither branch changes the cache or the unread count, so a failed send is not retried from
     * here.
     */
    class AcknowledgeCallback : NetworkClient.ResponseCallback {

        override fun onFailure() {
            Logger.debug("Annoucement acknowledged failed")
        }

        override fun onSuccess(response: JSONObject) {
            Logger.debug("Annoucement acknowledged success")
        }
    }


}
