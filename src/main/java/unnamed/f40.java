/*
 * Wraps Picasso to load local picture files into image views for the chat list.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows the chat's pictures from the device, through the app's Picasso.
 */
public class f40 {
    private final Context context;

    public f40(Context context) {
        // Keeps the application context, so a long-lived loader does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /** Loads the picture file {@code path} into {@code view}, fitted to it. */
    public void c(String path, ImageView view) {
        // fit() waits until the view is measured and resizes the picture to it; centerInside keeps
        // the whole picture visible with its proportions.
        Picasso.with(context).load(new File(path)).fit().centerInside().into(view);
    }
}
