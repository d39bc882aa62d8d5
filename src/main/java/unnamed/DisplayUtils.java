/*
 * getRotation maps the Surface rotation constants to degrees; ROTATION_0 and any unknown value
 * give 0.
 */
package unnamed;

import android.view.Display;
import android.view.Surface;

/**
 * Facts of the device's screen.
 */
public final class DisplayUtils {

    /**
     * Private so the static-only helper class is never instantiated.
     */
    private DisplayUtils() {
    }

    /**
     * The display's rotation from its natural orientation, in degrees: 0, 90, 180 or 270.
     */
    public static int getRotation(Display display) {
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
