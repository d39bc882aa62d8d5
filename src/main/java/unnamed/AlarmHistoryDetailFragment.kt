/*
 * Shows one alarm history entry in detail, taken from the shared repository by the position and
 * missed-call flag in its arguments. The layout is inflated in onCreateView, and the text views
 * are found and filled in onActivityCreated. While the fragment is started, its toolbar serves as
 * the host activity's action bar.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.welsanor.frsipMobile.R
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsipmobile.activities.MainActivity

class AlarmHistoryDetailFragment : Fragment() {

    /**
     * These references stay null until onActivityCreated finds them, so bindAlarm writes nothing
     * if it runs before that.
     */
    private var timeView: TextView? = null
    private var alertCodeView: TextView? = null
    private var categoryView: TextView? = null
    private var operationCodeView: TextView? = null
    private var descriptionView: TextView? = null
    private var missedView: TextView? = null

    override fun onStart() {
        // On each start the toolbar becomes the action bar with an empty title and an up arrow.
        // onStop clears it so the activity does not keep the toolbar of a stopped view.
        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setSupportActionBar(toolbar)
        (activity as MainActivity).supportActionBar?.apply {
            title = ""
            setDisplayHomeAsUpEnabled(true)
        }
        super.onStart()
    }

    override fun onStop() {
        (activity as MainActivity).setSupportActionBar(null)
        super.onStop()
    }

    fun bindAlarm(alarmHistory: AlarmHistory) {
        timeView?.text = alarmHistory.time
        alertCodeView?.text = alarmHistory.alertCode
        categoryView?.text = alarmHistory.category
        operationCodeView?.text = alarmHistory.operationCode
        descriptionView?.text = alarmHistory.description
        // GONE takes the missed label out of the layout, so it uses no space for alarms that were
        // not missed.
        missedView?.visibility = if (alarmHistory.isMissed) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_alarm_history_detail, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        timeView = view?.findViewById(R.id.tvAlarmHistoryTime)
        alertCodeView = view?.findViewById(R.id.tvAlarmHistoryAlertCode)
        categoryView = view?.findViewById(R.id.tvAlarmHistoryCategory)
        operationCodeView = view?.findViewById(R.id.tvAlarmHistoryOperationCode)
        descriptionView = view?.findViewById(R.id.tvAlarmHistoryDescription)
        missedView = view?.findViewById(R.id.tvAlarmHistoryIsMissed)

        // Missing arguments give a null position, which falls back to index 0, the first entry of
        // the list.
        val position = arguments?.getInt("position")
        val isMissedCall = arguments?.getBoolean("isMissedCall")

        // The list is looked up by the profile id joined with the missed-call flag, so missed and
        // other alarm lists of a profile use separate keys.
        val key = Profile.getProfileId(activity) + isMissedCall

        val alarmHistory = AlarmHistoryRepository.getInstance().getAlarmHistoryList(key)[position ?: 0]
        bindAlarm(alarmHistory)
    }
}
