// Stand-in for Anko's custom view factories (org.jetbrains.anko, not served by any registry):
// only the vertical LinearLayout factory the app calls.
package org.jetbrains.anko;

import android.content.Context;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function1;

public final class $$Anko$Factories$CustomViews {
    public static final $$Anko$Factories$CustomViews INSTANCE = new $$Anko$Factories$CustomViews();

    private static final Function1<Context, _LinearLayout> VERTICAL_LAYOUT_FACTORY = context -> {
        _LinearLayout layout = new _LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    };

    private $$Anko$Factories$CustomViews() {
    }

    /**
     * Builds a vertical _LinearLayout for the given context.
     */
    public Function1<Context, _LinearLayout> getVERTICAL_LAYOUT_FACTORY() {
        return VERTICAL_LAYOUT_FACTORY;
    }
}
