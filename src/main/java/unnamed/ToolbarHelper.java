/*
 * Finds the toolbar by id, installs it as the activity's support action bar and hands the
 * ActionBar to an optional setup function; Function1 returning Unit lets Kotlin lambdas be passed.
 */
package unnamed;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Makes a screen's toolbar its action bar and lets the caller set it up.
 */
public final class ToolbarHelper {

    private ToolbarHelper() {
    }

    public static void setupToolbar(AppCompatActivity activity, int toolbarId, Function1<ActionBar, Unit> setup) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        // A missing toolbar is only logged, so setup never runs.
        if (toolbar == null) {
            Logger.warn("setupToolbar: no toolbar in %s", activity.getLocalClassName());
            return;
        }
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // A null action bar or null setup skips configuration.
        if (actionBar != null && setup != null) {
            setup.invoke(actionBar);
        }
    }
}
