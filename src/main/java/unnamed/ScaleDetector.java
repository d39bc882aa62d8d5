/*
 * The constructor makes this object the listener of a new ScaleGestureDetector. Touches fed to
 * onTouchEvent drive the detector, and each onScale is passed to VideoCallbacks.onScale with this
 * object, from which the listener reads the factor through getScaleFactor. After release, touches
 * return false, the factor reads 1 and the listener hears nothing.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection on the far end's video: Android's ScaleGestureDetector, telling the video's
 * listener of each change of scale. Made by ScaleDetectorFactory.
 */
public class ScaleDetector implements ScaleGestureDetector.OnScaleGestureListener {

    private ScaleGestureDetector detector;
    private VideoCallbacks listener;

    ScaleDetector(Context context, VideoCallbacks listener) {
        this.detector = new ScaleGestureDetector(context, this);
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector != null && detector.onTouchEvent(event);
    }

    /**
     * The factor of the current pinch since the last change: above 1 when the fingers spread.
     */
    public float getScaleFactor() {
        return detector != null ? detector.getScaleFactor() : 1.0f;
    }

    /**
     * Stops telling the listener; touches are no longer looked at.
     */
    public void release() {
        detector = null;
        listener = null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // The listener's answer matters: false makes the detector keep accumulating, so the next
        // factor spans the whole movement since the last handled step.
        return listener != null && listener.onScale(this);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return listener != null;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }
}
