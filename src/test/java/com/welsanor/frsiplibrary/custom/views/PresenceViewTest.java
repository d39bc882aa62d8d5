/*
 * Checks which label PresenceView shows for a presence code, by reading the text of its tv_status
 * child. view() builds a real activity and constructs the view with an empty attribute set, so the
 * view inflates without custom attributes. The status name passed in decides the label for BREAK
 * but is ignored for other known states. Codes the view doesn't know fall back.
 */
package com.welsanor.frsiplibrary.custom.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.presence.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceViewTest {

    private PresenceView view() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new PresenceView(activity, Robolectric.buildAttributeSet().build());
    }

    private static String text(PresenceView view) {
        return ((TextView) view.findViewById(R.id.tv_status)).getText().toString();
    }

    @Test
    public void breakShowsTheNamedStatusAndOtherStatesTheirOwnName() {
        PresenceView view = view();
        view.setStatus(State.BREAK.getState(), "off_work", false, false);
        assertEquals("Off Work", text(view));

        view.setStatus(State.MEETING.getState(), "off_work", false, false);
        assertEquals("Meeting", text(view));
    }

    @Test
    public void unknownCodesFallBack() {
        PresenceView view = view();
        // The label falls back, but setStatus keeps the raw code, so getSavedState returns 3.
        view.setStatus(3, "", false, false);
        assertEquals("Off Work", text(view));
        assertEquals(3, view.getSavedState());

        view.setStatus(42, "", false, false);
        assertEquals("Available", text(view));
    }
}
