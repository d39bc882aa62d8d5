/*
 * Reads the navigation bar height from the platform's own dimension resource.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

/**
 * The height of the system's navigation bar.
 */
public class e70 {

    /** The navigation bar's height in pixels; 0 when the system names none. */
    public static int a(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the resource does not exist, which the next line turns into
        // a height of 0.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
