/*
 * Declares the calls that the in-call screen's video views make on whatever presents them. These
 * cover the surfaces to draw on, showing or hiding the far end's video, touch, pinch and drag
 * input, and the camera permission answer. The interface holds no state; each implementer keeps
 * its own.
 */
package unnamed;

import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * What the in-call screen's video views tell their presenter: the windows to draw in, touches,
 * pinches and drags of the preview, and the answer to the camera permission.
 */
public interface VideoCallbacks {

    /**
     * The window the local camera is previewed in, or null for none.
     */
    void setPreviewWindow(Object window);

    /**
     * The view the far end's video is drawn in, or null for none.
     */
    void setVideoWindow(TextureView videoView);

    /**
     * Show or hide the far end's video; with show set, hiding it also turns the camera off on the
     * call.
     */
    void switchVideo2(boolean isVideoVisible, boolean show);

    /**
     * A touch on the far end's video. Unlike the pinch and drag calls, it returns no result.
     */
    void onVideoTouch(MotionEvent event);

    /**
     * A pinch on the far end's video: the detector holds the scale factor.
     */
    boolean onScale(ScaleDetector detector);

    /**
     * A touch on the preview: starts dragging it when it goes down.
     */
    boolean startDrag(MotionEvent event, View view);

    /**
     * The preview is dragged inside layout.
     */
    boolean onDragMove(DragEvent event, RelativeLayout layout, View childView);

    /**
     * The answer to the camera permission request; false when the user refused it.
     */
    void onVideoPermissionResult(boolean granted);
}
