/*
 * Static helpers that set a view's elevation and opacity.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Lifts list items (a dragged or highlighted row sits higher) and fades them.
 */
public final class ViewAlphaUtils {

    /**
     * Only static members, so it is never instantiated.
     */
    private ViewAlphaUtils() {
    }

    public static void setElevation(View view, float elevation) {
        // ViewCompat makes this do nothing on platform levels that lack elevation.
        ViewCompat.setElevation(view, elevation);
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
