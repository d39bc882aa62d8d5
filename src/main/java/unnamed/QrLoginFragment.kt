/*
 * Runs the first screen of a QR login, which offers a scan image, a profile button and a manual
 * sign-in button. Each action casts the host activity to RootLoginActivity, so the fragment works
 * only inside that activity. Choosing a profile opens the profile activity, then closes the QR
 * login 500 ms later and marks the login as coming from a profile. Manual sign-in marks it as not
 * coming from a profile. layoutId is open, so a subclass can supply its own layout, but that
 * layout must contain every id looked up in onViewCreated.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import welsanor.com.root.R
import org.linphone.setup.RootLoginActivity

open class QrLoginFragment : Fragment() {

    /**
     * Passed to showManualLogin, and it carries the "scan" transition name set in onViewCreated.
     */
    lateinit var imageScan: ImageView
    open lateinit var buttonProfile: Button
    open lateinit var buttonSignInManually: Button

    open val layoutId: Int
        get() = R.layout.layout_fragment_qrcode_login

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageScan = view.findViewById(R.id.ivScan)
        ViewCompat.setTransitionName(imageScan, "scan")
        imageScan.setOnClickListener { onScanClicked(it) }

        buttonProfile = view.findViewById(R.id.btnProfile)
        // the profile button is hidden only when a context is available and no profile is stored
        val context = context
        // With an empty profile list the button becomes GONE; with a null context it stays
        // VISIBLE.
        buttonProfile.visibility =
                if (context != null && ProfileDatabase.Companion.getInstance(context).getProfilesSortedById().isEmpty())
                    View.GONE
                else
                    View.VISIBLE
        buttonProfile.setOnClickListener { onProfileClicked(it) }

        buttonSignInManually = view.findViewById(R.id.btnSignInManually)
        buttonSignInManually.setOnClickListener { onManualSignInClicked(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutId, container, false)
    }

    /**
     * The callback keeps this fragment so it can reach the host activity once the permission
     * result arrives.
     */
    fun onScanClicked(view: View) {
        (activity as RootLoginActivity).startQrScan(LoginCallback(this))
    }

    private fun onProfileClicked(view: View) {
        val activityPath = (activity as RootLoginActivity).getProfileActivityClass()
        // Started with REQUEST_CODE, so the result comes back to the activity's onActivityResult.
        activity?.startActivityForResult(
            Intent(activity, activityPath).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            REQUEST_CODE
        )
        // The new screen slides in from below; 0 means the current screen gets no exit animation.
        activity?.overridePendingTransition(R.anim.slide_in_up, 0)
        // A Handler built with no arguments posts to the current thread's looper, so completeLogin
        // runs there after 500 ms.
        Handler().postDelayed({ completeLogin() }, 500L)
    }

    fun completeLogin() {
        (activity as RootLoginActivity).closeQrLogin()
        (activity as RootLoginActivity).setLoginFromProfile(true)
    }

    /**
     * Hands the scan image to the activity and marks the login as not coming from a profile.
     */
    fun onManualSignInClicked(view: View) {
        (activity as RootLoginActivity).showManualLogin(imageScan, this)
        (activity as RootLoginActivity).setLoginFromProfile(false)
    }

    private class LoginCallback constructor(private val fragment: QrLoginFragment) :
        TransferTabListener.TransferTabCallback {

        override fun onPermissionGranted() {
            // The QR login closes 500 ms after the camera is allowed and the scanner opens.
            // onPermissionDenied does nothing, so the screen stays open on a refusal.
            Handler().postDelayed({ (fragment.activity as RootLoginActivity).closeQrLogin() }, 500L)
        }

        override fun onPermissionDenied() {
        }
    }

    companion object {
        /**
         * The request code used when the profile activity is started in onProfileClicked.
         */
        const val REQUEST_CODE = 6904
    }
}
