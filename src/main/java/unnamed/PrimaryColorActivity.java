/*
 * Supplies the primary color resource as ChangePasswordDialogFragment's theme id.
 */
package unnamed;

import com.welsanor.frsipMobile.R;

public final class PrimaryColorActivity extends ChangePasswordDialogFragment {
    @Override
    public int getThemeResId() {
        return R.color.colorPrimary;
    }
}
