/*
 * Waits until an ImageView has a nonzero size, then passes its width, height and the callback to
 * target once. The listener is registered in the constructor and removed on success or by cancel,
 * which also clears the callback. The view is held weakly so the pending listener does not keep it
 * alive.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PreDrawImageLoader implements ViewTreeObserver.OnPreDrawListener {
    public final com.squareup.picasso.n target;
    public final WeakReference<ImageView> viewRef;
    public ImageCallback request;

    public PreDrawImageLoader(final com.squareup.picasso.n target,
                              final ImageView imageView,
                              final ImageCallback request) {
        this.target = target;
        this.viewRef = new WeakReference<>(imageView);
        this.request = request;

        final ViewTreeObserver obs = imageView.getViewTreeObserver();
        obs.addOnPreDrawListener(this);
    }

    public void cancel() {
        this.request = null;
        final View view = viewRef.get();
        if (view != null) {
            final ViewTreeObserver obs = view.getViewTreeObserver();
            // removeOnPreDrawListener throws on a dead observer, so removal is attempted only
            // while the observer is alive.
            if (obs.isAlive()) {
                obs.removeOnPreDrawListener(this);
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        final ImageView view = viewRef.get();
        // View garbage collected
        if (view == null) {
            // Returning true lets the frame draw, while false would cancel it.
            return true;
        }

        final ViewTreeObserver obs = view.getViewTreeObserver();
        // Observer no longer alive
        if (!obs.isAlive()) {
            return true;
        }

        final int width = view.getWidth();
        final int height = view.getHeight();
        // A zero size means layout has not finished. The listener stays registered and tries again
        // on the next pre-draw.
        if (width > 0 && height > 0) {
            obs.removeOnPreDrawListener(this);
            target.l()
                    .k(width, height)
                    .f(view, request);
        }
        return true;
    }
}
