/*
 * Overrides only getConferenceActivityClass, so that this dialer uses ConferenceActivity as its
 * conference screen.
 */
package unnamed;

import com.welsanor.frsipmobile.meet.me.ConferenceActivity;
import com.welsanor.meetMe.conference.FrsipConferenceActivity;

/**
 * This app's dialer: its meet-me button opens the app's conference screen.
 */
public class AppDialerFragment extends DialerFragment {

    @Override
    public Class<? extends FrsipConferenceActivity> getConferenceActivityClass() {
        return ConferenceActivity.class;
    }
}
