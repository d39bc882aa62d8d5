/*
 * Holds typed references to the views of the contact_editor layout, so callers reach them without
 * their own findViewById calls. inflate builds the view tree and hands its root to bind. bind
 * looks up every view by id once and passes them, in a fixed order, to the private constructor.
 * Every field is final and set only there, so an instance never changes. getRoot returns the top
 * view for placing on screen, and the other fields follow the order of bind's lookups.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.welsanor.contacts.R;

/**
 * View binding of layout contact_editor, in the form the Android build generates it (view binding is not
 * run in this build).
 */
public final class ContactEditorBinding {
    /**
     * This is the view passed to bind, cast to CoordinatorLayout. It is kept private and exposed
     * only through getRoot.
     */
    private final CoordinatorLayout rootView;

    /**
     * Looked up by id under the root. findViewById also matches the root itself, so whether this
     * is the same view as the root depends on the layout's ids.
     */
    public final CoordinatorLayout parentLayout;
    public final Toolbar toolbar;
    public final SwipeRefreshLayout swipeRefresh;
    public final NestedScrollView scrollView;
    /**
     * Only first name and nickname have their TextInputLayout wrapper bound; middle and last name
     * are reachable only as edit texts.
     */
    public final TextInputLayout firstNameLayout;
    public final TextInputEditText firstNameEdit;
    public final TextInputEditText middleNameEdit;
    public final TextInputEditText lastNameEdit;
    public final TextInputLayout nicknameLayout;
    public final TextInputEditText nicknameEdit;
    /**
     * The first group is a header row, an arrow image and a container, then rows A to D, with each
     * row's inputs declared after it here. company has no wrapper bound.
     */
    public final LinearLayout firstSectionToggle;
    public final ImageView firstArrow;
    public final LinearLayout firstContainer;
    public final LinearLayout firstFieldA;
    public final TextInputLayout phoneLayout;
    public final TextInputEditText phoneEdit;
    public final LinearLayout firstFieldB;
    public final TextInputLayout primaryPhoneLayout;
    public final TextInputEditText primaryPhoneEdit;
    public final TextInputLayout altPhoneLayout;
    public final TextInputEditText altPhoneEdit;
    public final LinearLayout firstFieldC;
    public final TextInputEditText companyEdit;
    public final LinearLayout firstFieldD;
    public final TextInputLayout jobTitleLayout;
    public final TextInputEditText jobTitleEdit;
    /**
     * The second group begins here: its header field is firstSectionButton, followed by
     * secondArrow and secondContainer. Fields pair by position here, not by name prefix.
     */
    public final LinearLayout firstSectionButton;
    public final ImageView secondArrow;
    public final LinearLayout secondContainer;
    public final LinearLayout secondFieldA;
    public final TextInputLayout emailLayout;
    public final TextInputEditText emailEdit;
    public final LinearLayout secondFieldB;
    public final TextInputLayout websiteLayout;
    public final TextInputEditText websiteEdit;
    public final LinearLayout secondFieldC;
    public final TextInputLayout addressLayout;
    public final TextInputEditText addressEdit;
    public final LinearLayout secondFieldD;
    public final TextInputEditText cityEdit;
    public final LinearLayout secondFieldE;
    public final TextInputLayout postalCodeLayout;
    public final TextInputEditText postalCodeEdit;
    /**
     * The third group is a header row, an arrow and a container, then rows A to C, followed by the
     * country, note and birthday inputs.
     */
    public final LinearLayout thirdSectionButton;
    public final ImageView thirdArrow;
    public final LinearLayout thirdContainer;
    public final LinearLayout thirdFieldA;
    public final TextInputEditText countryEdit;
    public final LinearLayout thirdFieldB;
    public final TextInputLayout noteLayout;
    public final TextInputEditText noteEdit;
    public final LinearLayout thirdFieldC;
    public final TextInputEditText birthdayEdit;
    /**
     * Bound as a plain View, so a view of any type with this id fits the cast.
     */
    public final View bottomAnchor;

    /**
     * Private, so instances come only from bind, which supplies every view.
     */
    private ContactEditorBinding(CoordinatorLayout rootView, CoordinatorLayout parentLayout, Toolbar toolbar, SwipeRefreshLayout swipeRefresh, NestedScrollView scrollView, TextInputLayout firstNameLayout, TextInputEditText firstNameEdit, TextInputEditText middleNameEdit, TextInputEditText lastNameEdit, TextInputLayout nicknameLayout, TextInputEditText nicknameEdit, LinearLayout firstSectionToggle, ImageView firstArrow, LinearLayout firstContainer, LinearLayout firstFieldA, TextInputLayout phoneLayout, TextInputEditText phoneEdit, LinearLayout firstFieldB, TextInputLayout primaryPhoneLayout, TextInputEditText primaryPhoneEdit, TextInputLayout altPhoneLayout, TextInputEditText altPhoneEdit, LinearLayout firstFieldC, TextInputEditText companyEdit, LinearLayout firstFieldD, TextInputLayout jobTitleLayout, TextInputEditText jobTitleEdit, LinearLayout firstSectionButton, ImageView secondArrow, LinearLayout secondContainer, LinearLayout secondFieldA, TextInputLayout emailLayout, TextInputEditText emailEdit, LinearLayout secondFieldB, TextInputLayout websiteLayout, TextInputEditText websiteEdit, LinearLayout secondFieldC, TextInputLayout addressLayout, TextInputEditText addressEdit, LinearLayout secondFieldD, TextInputEditText cityEdit, LinearLayout secondFieldE, TextInputLayout postalCodeLayout, TextInputEditText postalCodeEdit, LinearLayout thirdSectionButton, ImageView thirdArrow, LinearLayout thirdContainer, LinearLayout thirdFieldA, TextInputEditText countryEdit, LinearLayout thirdFieldB, TextInputLayout noteLayout, TextInputEditText noteEdit, LinearLayout thirdFieldC, TextInputEditText birthdayEdit, View bottomAnchor) {
        // Assignments follow the parameter order, and bind's arguments must keep that same order.
        // Many neighbouring parameters share a type, so a swap would still compile but bind the
        // wrong views.
        this.rootView = rootView;
        this.parentLayout = parentLayout;
        this.toolbar = toolbar;
        this.swipeRefresh = swipeRefresh;
        this.scrollView = scrollView;
        this.firstNameLayout = firstNameLayout;
        this.firstNameEdit = firstNameEdit;
        this.middleNameEdit = middleNameEdit;
        this.lastNameEdit = lastNameEdit;
        this.nicknameLayout = nicknameLayout;
        this.nicknameEdit = nicknameEdit;
        this.firstSectionToggle = firstSectionToggle;
        this.firstArrow = firstArrow;
        this.firstContainer = firstContainer;
        this.firstFieldA = firstFieldA;
        this.phoneLayout = phoneLayout;
        this.phoneEdit = phoneEdit;
        this.firstFieldB = firstFieldB;
        this.primaryPhoneLayout = primaryPhoneLayout;
        this.primaryPhoneEdit = primaryPhoneEdit;
        this.altPhoneLayout = altPhoneLayout;
        this.altPhoneEdit = altPhoneEdit;
        this.firstFieldC = firstFieldC;
        this.companyEdit = companyEdit;
        this.firstFieldD = firstFieldD;
        this.jobTitleLayout = jobTitleLayout;
        this.jobTitleEdit = jobTitleEdit;
        this.firstSectionButton = firstSectionButton;
        this.secondArrow = secondArrow;
        this.secondContainer = secondContainer;
        this.secondFieldA = secondFieldA;
        this.emailLayout = emailLayout;
        this.emailEdit = emailEdit;
        this.secondFieldB = secondFieldB;
        this.websiteLayout = websiteLayout;
        this.websiteEdit = websiteEdit;
        this.secondFieldC = secondFieldC;
        this.addressLayout = addressLayout;
        this.addressEdit = addressEdit;
        this.secondFieldD = secondFieldD;
        this.cityEdit = cityEdit;
        this.secondFieldE = secondFieldE;
        this.postalCodeLayout = postalCodeLayout;
        this.postalCodeEdit = postalCodeEdit;
        this.thirdSectionButton = thirdSectionButton;
        this.thirdArrow = thirdArrow;
        this.thirdContainer = thirdContainer;
        this.thirdFieldA = thirdFieldA;
        this.countryEdit = countryEdit;
        this.thirdFieldB = thirdFieldB;
        this.noteLayout = noteLayout;
        this.noteEdit = noteEdit;
        this.thirdFieldC = thirdFieldC;
        this.birthdayEdit = birthdayEdit;
        this.bottomAnchor = bottomAnchor;
    }

    /**
     * This is the same view bind received, the top of the contact_editor tree.
     */
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes are not resolved against any
     * container and nothing is attached.
     */
    public static ContactEditorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ContactEditorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching, so inflate returns the layout's own root
        // rather than parent, and bind gets that root. parent still supplies the root's layout
        // parameters.
        View root = inflater.inflate(R.layout.contact_editor, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each field comes from one findViewById under rootView, with no null check. A view missing
     * from the layout leaves its field null. A view of another type fails its cast with
     * ClassCastException here.
     */
    public static ContactEditorBinding bind(View rootView) {
        // rootView itself must be a CoordinatorLayout, or this first cast throws before any
        // lookup.
        return new ContactEditorBinding((CoordinatorLayout) rootView,
                (CoordinatorLayout) rootView.findViewById(R.id.parentLayout),
                (Toolbar) rootView.findViewById(R.id.toolbar),
                (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh),
                (NestedScrollView) rootView.findViewById(R.id.scrollView),
                (TextInputLayout) rootView.findViewById(R.id.firstNameLayout),
                (TextInputEditText) rootView.findViewById(R.id.firstNameEdit),
                (TextInputEditText) rootView.findViewById(R.id.middleNameEdit),
                (TextInputEditText) rootView.findViewById(R.id.lastNameEdit),
                (TextInputLayout) rootView.findViewById(R.id.nicknameLayout),
                (TextInputEditText) rootView.findViewById(R.id.nicknameEdit),
                (LinearLayout) rootView.findViewById(R.id.firstSectionToggle),
                (ImageView) rootView.findViewById(R.id.firstArrow),
                (LinearLayout) rootView.findViewById(R.id.firstContainer),
                (LinearLayout) rootView.findViewById(R.id.firstFieldA),
                (TextInputLayout) rootView.findViewById(R.id.phoneLayout),
                (TextInputEditText) rootView.findViewById(R.id.phoneEdit),
                (LinearLayout) rootView.findViewById(R.id.firstFieldB),
                (TextInputLayout) rootView.findViewById(R.id.primaryPhoneLayout),
                (TextInputEditText) rootView.findViewById(R.id.primaryPhoneEdit),
                (TextInputLayout) rootView.findViewById(R.id.altPhoneLayout),
                (TextInputEditText) rootView.findViewById(R.id.altPhoneEdit),
                (LinearLayout) rootView.findViewById(R.id.firstFieldC),
                (TextInputEditText) rootView.findViewById(R.id.companyEdit),
                (LinearLayout) rootView.findViewById(R.id.firstFieldD),
                (TextInputLayout) rootView.findViewById(R.id.jobTitleLayout),
                (TextInputEditText) rootView.findViewById(R.id.jobTitleEdit),
                (LinearLayout) rootView.findViewById(R.id.firstSectionButton),
                (ImageView) rootView.findViewById(R.id.secondArrow),
                (LinearLayout) rootView.findViewById(R.id.secondContainer),
                (LinearLayout) rootView.findViewById(R.id.secondFieldA),
                (TextInputLayout) rootView.findViewById(R.id.emailLayout),
                (TextInputEditText) rootView.findViewById(R.id.emailEdit),
                (LinearLayout) rootView.findViewById(R.id.secondFieldB),
                (TextInputLayout) rootView.findViewById(R.id.websiteLayout),
                (TextInputEditText) rootView.findViewById(R.id.websiteEdit),
                (LinearLayout) rootView.findViewById(R.id.secondFieldC),
                (TextInputLayout) rootView.findViewById(R.id.addressLayout),
                (TextInputEditText) rootView.findViewById(R.id.addressEdit),
                (LinearLayout) rootView.findViewById(R.id.secondFieldD),
                (TextInputEditText) rootView.findViewById(R.id.cityEdit),
                (LinearLayout) rootView.findViewById(R.id.secondFieldE),
                (TextInputLayout) rootView.findViewById(R.id.postalCodeLayout),
                (TextInputEditText) rootView.findViewById(R.id.postalCodeEdit),
                (LinearLayout) rootView.findViewById(R.id.thirdSectionButton),
                (ImageView) rootView.findViewById(R.id.thirdArrow),
                (LinearLayout) rootView.findViewById(R.id.thirdContainer),
                (LinearLayout) rootView.findViewById(R.id.thirdFieldA),
                (TextInputEditText) rootView.findViewById(R.id.countryEdit),
                (LinearLayout) rootView.findViewById(R.id.thirdFieldB),
                (TextInputLayout) rootView.findViewById(R.id.noteLayout),
                (TextInputEditText) rootView.findViewById(R.id.noteEdit),
                (LinearLayout) rootView.findViewById(R.id.thirdFieldC),
                (TextInputEditText) rootView.findViewById(R.id.birthdayEdit),
                (View) rootView.findViewById(R.id.bottomAnchor));
    }
}
