/*
 * Fills one layout from a call's fields, first from the fragment arguments in onViewCreated and
 * later from update. Both paths go through show, which also keeps the address for the buttons. A
 * number passed in the arguments wins over the address's user part, both on screen and for calling
 * back; update clears that number.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welsanor.call.maker.CallMaker
import org.linphone.RootMainActivity
import welsanor.com.root.R

/**
 * One call of the history: who, how it went (Incoming, Outgoing or Missed), how long and when,
 * with buttons to call back and, for a number in no contact list yet, to add it. The main screen
 * opens it with the call in its arguments and, while it shows, passes the next one to [update].
 */
class CallDetailFragment : Fragment() {

    /**
     * The last address shown; both buttons read it when tapped, not when they are set up.
     */
    private var sipUri: String? = null
    private var number: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_call_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments every field is null or false, which shows an incoming call with no
        // name, number or picture and a visible add button.
        val args = arguments ?: Bundle()
        number = args.getString("number")
        show(args.getString("SipUri"), args.getString("DisplayName"), args.getString("PictureUri"),
            args.getString("CallStatus"), args.getString("CallTime"), args.getString("CallDate"),
            args.getBoolean("isAdded"), args.getBoolean("isVideoCall"))
        view.findViewById<View>(R.id.btnCallBack).setOnClickListener {
            // Uses the argument number first, then the address; with neither, the tap does
            // nothing.
            val target = number ?: sipUri ?: return@setOnClickListener
            CallMaker.callNumber(requireActivity(), target)
        }
        view.findViewById<View>(R.id.btnAddContact).setOnClickListener {
            // Adds by the full address; the tap does nothing without an address or when the host
            // is not RootMainActivity.
            val target = sipUri ?: return@setOnClickListener
            (activity as? RootMainActivity)?.addContactFromNumber(target)
        }
    }

    /**
     * Shows another call in place; the number shown stays the address's user part.
     */
    fun update(sipUri: String?, displayName: String?, pictureUri: String?, callStatus: String?,
               duration: String?, date: String?, isAdded: Boolean, isVideoCall: Boolean) {
        number = null
        show(sipUri, displayName, pictureUri, callStatus, duration, date, isAdded, isVideoCall)
    }

    private fun show(sipUri: String?, displayName: String?, pictureUri: String?, callStatus: String?,
                     duration: String?, date: String?, isAdded: Boolean, isVideoCall: Boolean) {
        // Before the view exists or after it is gone, nothing is shown and the address is not
        // stored.
        val view = view ?: return
        this.sipUri = sipUri
        // For example, "sip:1001@host" shows "1001"; an address with no @ is kept whole after the
        // prefix is removed.
        val shownNumber = number ?: sipUri?.removePrefix("sip:")?.substringBefore("@") ?: ""
        view.findViewById<TextView>(R.id.tvCallDetailName).text =
            if (displayName.isNullOrEmpty()) shownNumber else displayName
        view.findViewById<TextView>(R.id.tvCallDetailNumber).text = shownNumber
        // A null or unrecognised status shows as incoming.
        view.findViewById<TextView>(R.id.tvCallDetailStatus).text = when (callStatus) {
            "Missed" -> getString(R.string.call_detail_missed)
            "Outgoing" -> getString(R.string.call_detail_outgoing)
            else -> getString(R.string.call_detail_incoming)
        }
        view.findViewById<TextView>(R.id.tvCallDetailDuration).text = duration ?: ""
        view.findViewById<TextView>(R.id.tvCallDetailDate).text = date ?: ""
        view.findViewById<View>(R.id.ivCallDetailVideo).visibility = if (isVideoCall) View.VISIBLE else View.GONE
        val picture = view.findViewById<ImageView>(R.id.ivCallDetailPicture)
        if (pictureUri.isNullOrEmpty()) {
            picture.setImageResource(R.drawable.avatar_default)
        } else {
            picture.setImageURI(Uri.parse(pictureUri))
        }
        // When isAdded is true the add button is hidden.
        view.findViewById<View>(R.id.btnAddContact).visibility = if (isAdded) View.GONE else View.VISIBLE
    }
}
