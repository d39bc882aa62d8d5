/*
 * Holds direct references to the views of the contact screen's layout, each found once by id when
 * the binding is made. The only way to build one is inflate, which inflates the layout with no
 * parent and passes its root to the private constructor. The property initializers then run
 * findViewById on that root in declaration order. A screen keeps the binding and reads or changes
 * views through its properties rather than looking them up again.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welsanor.contacts.R
import com.welsanor.frsiplibrary.custom.views.PresenceView

/**
 * The views of layout activity_contact_view, the contact view screen (view binding).
 */
class ActivityContactViewBinding private constructor(val root: View) {
    /**
     * findViewById searches the whole tree under root, so the order and grouping of these
     * properties need not follow the nesting in the layout. Every property has a non-null type, so
     * if an id is missing from the inflated layout the lookup returns null and building the
     * binding throws. Every id listed here must therefore exist in activity_contact_view.
     */
    val parentLayout: CoordinatorLayout = root.findViewById(R.id.parentLayout)
    val appBarLayout: AppBarLayout = root.findViewById(R.id.appBarLayout)
    val collapsingToolbar: CollapsingToolbarLayout = root.findViewById(R.id.collapsingToolbar)
    /**
     * The header part is made of an avatar frame and image, the name and subtitle texts, and a
     * PresenceView.
     */
    val layoutAvatar: FrameLayout = root.findViewById(R.id.layoutAvatar)
    val imageAvatar: ImageView = root.findViewById(R.id.imageAvatar)
    val textHeaderName: TextView = root.findViewById(R.id.textHeaderName)
    val textSubtitle: TextView = root.findViewById(R.id.textSubtitle)
    val presenceView: PresenceView = root.findViewById(R.id.presenceView)
    /**
     * The toolbar has its own name text and its own PresenceView. These are separate objects from
     * textHeaderName and presenceView, so setting one pair leaves the other as it was.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val textToolbarName: TextView = root.findViewById(R.id.textToolbarName)
    val layoutToolbarPresence: LinearLayout = root.findViewById(R.id.layoutToolbarPresence)
    val presenceIconToolbar: PresenceView = root.findViewById(R.id.presenceIconToolbar)
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
    val textTitleLabel: TextView = root.findViewById(R.id.textTitleLabel)
    /**
     * The action buttons are ImageViews, and taps on them only reach the click listeners a screen
     * sets on them.
     */
    val buttonMessage: ImageView = root.findViewById(R.id.buttonMessage)
    val buttonPresence: ImageView = root.findViewById(R.id.buttonPresence)
    val sectionCall: LinearLayout = root.findViewById(R.id.sectionCall)
    val buttonVoiceCall: ImageView = root.findViewById(R.id.buttonVoiceCall)
    val buttonVideoCall: ImageView = root.findViewById(R.id.buttonVideoCall)
    val sectionNavigate: LinearLayout = root.findViewById(R.id.sectionNavigate)
    /**
     * Each number row is four views, each found on its own: its LinearLayout, an ImageView, the
     * number's TextView and an ImageView button. The same four-part pattern repeats for the work,
     * other, fax, mobile and home numbers.
     */
    val layoutMessageNumber: LinearLayout = root.findViewById(R.id.layoutMessageNumber)
    val imageCall: ImageView = root.findViewById(R.id.imageCall)
    val textMessageNumber: TextView = root.findViewById(R.id.textMessageNumber)
    val buttonMessageNumber: ImageView = root.findViewById(R.id.buttonMessageNumber)
    val layoutWorkNumber: LinearLayout = root.findViewById(R.id.layoutWorkNumber)
    val imageBirthday: ImageView = root.findViewById(R.id.imageBirthday)
    val textWorkNumber: TextView = root.findViewById(R.id.textWorkNumber)
    val buttonWorkNumber: ImageView = root.findViewById(R.id.buttonWorkNumber)
    val layoutOtherNumber: LinearLayout = root.findViewById(R.id.layoutOtherNumber)
    val imageDepartment: ImageView = root.findViewById(R.id.imageDepartment)
    val textOtherNumber: TextView = root.findViewById(R.id.textOtherNumber)
    val buttonOtherNumber: ImageView = root.findViewById(R.id.buttonOtherNumber)
    val layoutFaxNumber: LinearLayout = root.findViewById(R.id.layoutFaxNumber)
    val imageCompany: ImageView = root.findViewById(R.id.imageCompany)
    val textFaxNumber: TextView = root.findViewById(R.id.textFaxNumber)
    val buttonFaxNumber: ImageView = root.findViewById(R.id.buttonFaxNumber)
    val sectionPhone: LinearLayout = root.findViewById(R.id.sectionPhone)
    val layoutMobileNumber: LinearLayout = root.findViewById(R.id.layoutMobileNumber)
    val imageEmail: ImageView = root.findViewById(R.id.imageEmail)
    val textMobileNumber: TextView = root.findViewById(R.id.textMobileNumber)
    val buttonMobileNumber: ImageView = root.findViewById(R.id.buttonMobileNumber)
    /**
     * dividerMobileNumber, dividerHomeNumber and dividerAbout are typed only as View, so only View
     * methods are available on them.
     */
    val dividerMobileNumber: View = root.findViewById(R.id.dividerMobileNumber)
    val sectionEmail: LinearLayout = root.findViewById(R.id.sectionEmail)
    val layoutHomeNumber: LinearLayout = root.findViewById(R.id.layoutHomeNumber)
    val imageHome: ImageView = root.findViewById(R.id.imageHome)
    val textHomeNumber: TextView = root.findViewById(R.id.textHomeNumber)
    val buttonHomeNumber: ImageView = root.findViewById(R.id.buttonHomeNumber)
    val dividerHomeNumber: View = root.findViewById(R.id.dividerHomeNumber)
    val dividerAbout: View = root.findViewById(R.id.dividerAbout)
    val layoutAbout: LinearLayout = root.findViewById(R.id.layoutAbout)
    val textAbout: TextView = root.findViewById(R.id.textAbout)
    /**
     * sectionMoreFields and the rows after it follow a shorter pattern: a LinearLayout with a
     * TextView value, most of them with an ImageView as well. layoutBirthday, layoutAnniversary
     * and layoutAddressHistory have no ImageView property, and layoutStudentId has a label
     * TextView in its place.
     */
    val sectionMoreFields: LinearLayout = root.findViewById(R.id.sectionMoreFields)
    val layoutAvatarText: LinearLayout = root.findViewById(R.id.layoutAvatarText)
    val imageSchool: ImageView = root.findViewById(R.id.imageSchool)
    val textAvatarText: TextView = root.findViewById(R.id.textAvatarText)
    val layoutName: LinearLayout = root.findViewById(R.id.layoutName)
    val imageMobile: ImageView = root.findViewById(R.id.imageMobile)
    val textName: TextView = root.findViewById(R.id.textName)
    val layoutTitle: LinearLayout = root.findViewById(R.id.layoutTitle)
    val imageTitle: ImageView = root.findViewById(R.id.imageTitle)
    val textTitle: TextView = root.findViewById(R.id.textTitle)
    val layoutDepartment: LinearLayout = root.findViewById(R.id.layoutDepartment)
    val imageFax: ImageView = root.findViewById(R.id.imageFax)
    val textDepartment: TextView = root.findViewById(R.id.textDepartment)
    val layoutCompany: LinearLayout = root.findViewById(R.id.layoutCompany)
    val imageWork: ImageView = root.findViewById(R.id.imageWork)
    val textCompany: TextView = root.findViewById(R.id.textCompany)
    val layoutBirthday: LinearLayout = root.findViewById(R.id.layoutBirthday)
    val textBirthday: TextView = root.findViewById(R.id.textBirthday)
    val layoutAnniversary: LinearLayout = root.findViewById(R.id.layoutAnniversary)
    val textAnniversary: TextView = root.findViewById(R.id.textAnniversary)
    val layoutStudentId: LinearLayout = root.findViewById(R.id.layoutStudentId)
    val textStudentIdLabel: TextView = root.findViewById(R.id.textStudentIdLabel)
    val textStudentId: TextView = root.findViewById(R.id.textStudentId)
    val layoutWebsite: LinearLayout = root.findViewById(R.id.layoutWebsite)
    val imageWebsite: ImageView = root.findViewById(R.id.imageWebsite)
    val textWebsite: TextView = root.findViewById(R.id.textWebsite)
    val layoutSocial: LinearLayout = root.findViewById(R.id.layoutSocial)
    val imageSocial: ImageView = root.findViewById(R.id.imageSocial)
    val textSocial: TextView = root.findViewById(R.id.textSocial)
    val layoutNote: LinearLayout = root.findViewById(R.id.layoutNote)
    val imageNote: ImageView = root.findViewById(R.id.imageNote)
    val textNote: TextView = root.findViewById(R.id.textNote)
    val layoutAddressHistory: LinearLayout = root.findViewById(R.id.layoutAddressHistory)
    val textAddressHistory: TextView = root.findViewById(R.id.textAddressHistory)
    /**
     * Because buttonEdit is typed as FloatingActionButton, the FAB's own show() and hide() can be
     * called on it directly.
     */
    val buttonEdit: FloatingActionButton = root.findViewById(R.id.buttonEdit)

    companion object {
        // Inflates with a null parent and attachToRoot set to false, so root gets no layout params
        // from a parent. The caller puts root on screen itself, for example with
        // setContentView(binding.root).
        fun inflate(inflater: LayoutInflater) =
            ActivityContactViewBinding(inflater.inflate(R.layout.activity_contact_view, null, false))
    }
}
