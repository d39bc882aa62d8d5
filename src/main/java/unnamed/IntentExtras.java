/*
 * Holds the extra keys and the result code that a screen uses to open a contact list for a choice
 * and read the chosen contact back. Several getters return the same key or code under different
 * names, so callers agree whichever getter they use. handBackTo builds the listener that writes
 * the chosen contact into the result and closes the screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.welsanor.contacts.picker.ContactPickerActivity;

/**
 * The extras of a contact choice: a screen opens the contact list (the main screen or a picker)
 * with a title and, in select mode, gets the chosen contact back under the picked result code.
 * Callers know some keys under other names; those give the same values.
 */
public final class IntentExtras {
    /**
     * The class-name prefix keeps these keys apart from other extras in the same intent.
     */
    private static final String PREFIX = "unnamed.IntentExtras.";
    private static final String TITLE = PREFIX + "TITLE";
    private static final String SELECT_MODE = PREFIX + "SELECT_MODE";
    /** The contact picker's own keys, so that every screen reads what it answers. */
    private static final String NAME = ContactPickerActivity.EXTRA_CONTACT_NAME;
    private static final String NUMBER = ContactPickerActivity.EXTRA_CONTACT_NUMBER;
    /**
     * The user and e-mail have no picker key, so they get prefixed keys of their own.
     */
    private static final String USER = PREFIX + "USER";
    private static final String EMAIL = PREFIX + "EMAIL";
    /** The result code of a chosen contact; the contact picker answers with the same code. */
    private static final int PICKED_RESULT_CODE = 5;

    private IntentExtras() {
    }

    /** Title shown by the list while it is open for a choice. */
    public static String getTitleKey() {
        return TITLE;
    }

    public static String titleKey() {
        return TITLE;
    }

    public static String getTitleExtraKey() {
        return TITLE;
    }

    /** "true" when the list is opened only to choose a contact. */
    public static String getSelectModeKey() {
        return SELECT_MODE;
    }

    public static String selectModeKey() {
        return SELECT_MODE;
    }

    /** Name of the chosen contact. */
    public static String getNameKey() {
        return NAME;
    }

    public static String getNameExtraKey() {
        return NAME;
    }

    /** Number of the chosen contact. */
    public static String getNumberKey() {
        return NUMBER;
    }

    public static String numberKey() {
        return NUMBER;
    }

    public static String getNumberExtraKey() {
        return NUMBER;
    }

    /** User (IM) of the chosen contact. */
    public static String getUserKey() {
        return USER;
    }

    /** E-mail address of the chosen contact. */
    public static String getEmailKey() {
        return EMAIL;
    }

    public static int getPickedResultCode() {
        return PICKED_RESULT_CODE;
    }

    /**
     * Returns the picked result code, 5, which differs from Activity.RESULT_OK (-1), so the opener
     * must compare against this value.
     */
    public static int getResultOk() {
        return PICKED_RESULT_CODE;
    }

    public static int getResultCode() {
        return PICKED_RESULT_CODE;
    }

    public static int numberSelectedResult() {
        return PICKED_RESULT_CODE;
    }

    /**
     * Hands the chosen contact back to the activity's opener under the picked result code (its
     * user, name, number and e-mail) and closes the activity.
     */
    public static ContactChooserListener handBackTo(Activity activity) {
        // The result is set before finish, so the opener receives it when this activity closes.
        return (userId, name, number, email) -> {
            activity.setResult(PICKED_RESULT_CODE, new Intent().putExtra(USER, userId).putExtra(NAME, name)
                    .putExtra(NUMBER, number).putExtra(EMAIL, email));
            activity.finish();
        };
    }
}
