/*
 * Declares the display operations a contact list presenter can call on its view. They cover
 * loading, content, empty and error states, saving and restoring the selection, on/off toggles,
 * and text fields for contact and call details.
 */
package unnamed;

import android.util.SparseBooleanArray;

public interface ContactListView extends MvpView<ContactListPresenter> {
    void showLoading();
    void hideLoading();
    void showContent();
    void showEmptyState();
    void showError(String message);
    void showRetry();
    void clearInput();
    /**
     * The selection is handed over as a SparseBooleanArray so the view can store it now and take
     * it back through restoreSelection later.
     */
    void saveSelection(SparseBooleanArray selection);
    void restoreSelection(SparseBooleanArray selection);
    void setEnabledState(boolean enabled);
    void setMuted(boolean muted);
    void setChecked(boolean checked);
    void setVisible(boolean visible);
    void showDialNumber(String number);
    void hideKeypad();
    void showCallerName(String name);
    void showAddress(String address);
    void showStatusText(String status);
    void showTitle(String title);
    void showLabel(String label);
    void showContactName(String name);
    void showPhone(String phone);
    void showWarning(String warning);
    void showNumber(String number);

    /**
     * The avatar arrives as a URL string, not an image, so the view loads it itself.
     */
    void showAvatarUrl(String avatarUrl);

    void showTimestamp(String timestamp);
    void showMessage(String message);
    void showDisplayName(String displayName);
    void showCompany(String company);
    void showSubtitle(String subtitle);
    void showBadge(String badge);
    void showEmail(String email);
    void showHint(String hint);
    void showPlaceholder(String placeholder);
}
