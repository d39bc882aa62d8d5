/*
 * Fixed-height row that shows a login profile's display name and how it logs in: from a QR code,
 * with a saved password, or without one. Layout params, padding and subtitle strings are static
 * and shared by every row. The first constructor call fills them through Companion.initResources,
 * and later rows reuse them. setProfile fills both text views and accepts null to clear the row.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.profile.LoginCredentials;

import unnamed.AppSettings;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Row view showing a login profile and how it logs in.
 */
public final class ProfileView extends LinearLayout {

  public final TextView titleView;
  public final TextView subtitleView;
  /**
   * The profile last passed to setProfile. It is null until one is set.
   */
  public LoginCredentials profile;


  public ProfileView(Context context) {
    super(context);
    // companion object resources initialization
    Companion.initResources(context);
    // Paints a shadow under each row at elevation 5.
    setElevation(5.f);
    setOrientation(HORIZONTAL);
    // These statics are only valid after initResources, which is why the constructor calls it
    // first.
    setLayoutParams(profileLayoutParams);
    setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    //Takes up the whole height of the View
    titleView = new TextView(context);
    titleView.setGravity(Gravity.CENTER_VERTICAL);
    titleView.setMaxLines(1);

    //set weight 1 and for the LayoutParam
    extLayoutParams.weight = 1.f;
    // extLayoutParams is a single shared object: setting weight 1 here changes it for every row.
    // Combined with width 0, the title fills whatever width the subtitle leaves.
    addView(titleView, extLayoutParams);

    //takes up the whole height of the View
    subtitleView = new TextView(context);
    subtitleView.setGravity(Gravity.CENTER_VERTICAL);
    subtitleView.setMaxLines(1);
    // The subtitle wraps its text, so it keeps its natural width at the row's end.
    addView(subtitleView, pwdLayoutParams);

    // Clickable and focusable so the selectable background can show pressed and focused states.
    setClickable(true);
    setFocusable(true);
    //selectable row background
    setBackgroundResource(R.drawable.recycler_row_selected_background);
  }

  public final LoginCredentials getProfile() {
    return this.profile;
  }

  /**
   * Updates the view with the given login credentials
   *
   * @param profile the login credentials
   */
  public final void setProfile(LoginCredentials profile) {
    this.profile = profile;
    // A null profile or a null display name both give an empty title.
    String displayName = profile != null ? profile.getDisplayName() : null;
    titleView.setText(displayName != null ? displayName : "");
    // A QR code profile always shows the QR text, whether or not a password is saved. A null
    // profile empties the subtitle.
    subtitleView.setText(profile != null ? (profile.isFromQrCode() ?
        fromQrCode :
        profile.isPasswordSaved() ? withPassword : withoutPassword) : "");
  }

  /**
   * Helper to get resources
   */
  public static final class Companion {

    /* initialization of the resources*/
    public final void initResources(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // Runs once per process. Strings and pixel sizes come from the first context passed in and
      // are kept for all later rows.
      if (!isInitialized()) {
        setInitialized(true);
        // Each row spans the parent's width and is 50dp tall.
        setProfileLayoutParams(
            new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppSettings.dpToPixels(context, 50)));
        // Width 0 is meant to be paired with a weight, which the constructor sets.
        setExtLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        setPwdLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        //dp and convert to padding for the layout
        setPaddingHorizontal(AppSettings.dpToPixels(context, 20));
        setPaddingVertical(AppSettings.dpToPixels(context, 5));
        //texts for the subtitle
        setWithPassword(context.getResources().getString(R.string.with_password));
        setWithoutPassword(context.getResources().getString(R.string.without_password));
        // The subtitle texts are read from resources here, one per login type.
        setFromQrCode(context.getString(R.string.qr_code));
      }
    }

    public Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }

  // Building static values
  public static AbsListView.LayoutParams profileLayoutParams;
  public static LinearLayout.LayoutParams extLayoutParams;
  public static LinearLayout.LayoutParams pwdLayoutParams;
  public static int paddingHorizontal;
  public static int paddingVertical;
  public static String withPassword;
  public static String withoutPassword;
  public static String fromQrCode;
  /**
   * Set before the fields are filled, and never reset.
   */
  public static boolean initialized;
  public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

  /**
   * Whether the shared resources are initialized
   *
   * @return boolean
   */
  public static final boolean isInitialized() {
    return initialized;
  }

  /**
   * Sets the layout parameters of the title
   *
   * @param layoutParams needed for layout
   */
  public static final void setExtLayoutParams(LinearLayout.LayoutParams layoutParams) {
    extLayoutParams = layoutParams;
  }

  /**
   * Sets the text shown for profiles from a QR code
   *
   * @param text string text
   */
  public static final void setFromQrCode(String text) {
    fromQrCode = text;
  }

  public static final void setInitialized(boolean initialized) {
    ProfileView.initialized = initialized;
  }

  /**
   * Sets the padding horizontally
   *
   * @param padding padding in pixels
   */
  public static final void setPaddingHorizontal(int padding) {
    paddingHorizontal = padding;
  }

  /**
   * Sets the layout parameters of the row
   *
   * @param layoutParams needed parameters
   */
  public static final void setProfileLayoutParams(AbsListView.LayoutParams layoutParams) {
    profileLayoutParams = layoutParams;
  }

  /**
   * Sets the layout parameter of the password
   *
   * @param layoutParams needed for the password
   */
  public static final void setPwdLayoutParams(LinearLayout.LayoutParams layoutParams) {
    pwdLayoutParams = layoutParams;
  }

  /**
   * Sets the padding vertically
   *
   * @param padding padding in pixels
   */
  public static final void setPaddingVertical(int padding) {
    paddingVertical = padding;
  }

  /**
   * Sets the text shown for profiles with a password
   *
   * @param text string text
   */
  public static final void setWithPassword(String text) {
    withPassword = text;
  }

  /**
   * Sets the text shown for profiles without a password
   *
   * @param text string text
   */
  public static final void setWithoutPassword(String text) {
    withoutPassword = text;
  }
}
