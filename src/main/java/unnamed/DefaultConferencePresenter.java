/*
 * A final subclass that overrides nothing but the colour resource; all list behaviour is
 * inherited.
 */
package unnamed;

import com.welsanor.frsipMobile.R;

/**
 * The conference list in the app's primary colour.
 */
public final class DefaultConferencePresenter extends ConferencePresenter {
    @Override
    public int getThemeColorRes() {
        return R.color.colorPrimary;
    }
}
