/*
 * Builds a ScaleDetector through its package-private constructor, so code outside the package can
 * get one.
 */
package unnamed;

import android.content.Context;

/**
 * Makes the pinch detector of a video view.
 */
public final class ScaleDetectorFactory {

    private ScaleDetectorFactory() {
    }

    public static ScaleDetector create(Context context, VideoCallbacks listener) {
        return new ScaleDetector(context, listener);
    }
}
