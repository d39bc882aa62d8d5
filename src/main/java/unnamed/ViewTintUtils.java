/*
 * Static, Java-callable helpers that colour text and backgrounds and set images on views. Several
 * names are aliases that end in the same two actions: text colour through setTextColor, and
 * background colour through the tint extension of ViewTint.kt. setDisplayPhoto alone does I/O,
 * reading and decoding the photo on the calling thread.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Colours and images set on views from code.
 */
public final class ViewTintUtils {

    /**
     * Only static members, so it is never instantiated.
     */
    private ViewTintUtils() {
    }

    /** Colours the text. */
    public static void setTextColor(TextView view, int color) {
        view.setTextColor(color);
    }

    /** Colours the text (as setTextColor). */
    public static void setTint(TextView view, int color) {
        setTextColor(view, color);
    }

    /** Colours the text (as setTextColor). */
    public static void applyTint(TextView view, int color) {
        setTextColor(view, color);
    }

    /** Colours the text (as setTextColor). */
    public static void tintText(TextView view, int color) {
        setTextColor(view, color);
    }

    /** Tints the background, or fills it with the colour when the view has none. */
    public static void tint(View view, int color) {
        // ViewTintKt is the Java name of the class that holds the top-level tint extension.
        ViewTintKt.tint(view, color);
    }

    /** Tints the background (as tint). */
    public static void setBackgroundTint(View view, int color) {
        tint(view, color);
    }

    /** Tints the background (as tint). */
    public static void applyBackgroundTint(View view, int color) {
        tint(view, color);
    }

    /** Replaces the background with the colour. */
    public static void setBackgroundColor(View view, int color) {
        // Unlike tint, this swaps a shaped background drawable for a plain colour.
        view.setBackgroundColor(color);
    }

    /** Shows the image resource until a picture is loaded. */
    public static void setPlaceholder(ImageView view, int drawableRes) {
        view.setImageResource(drawableRes);
    }

    /**
     * Shows the photo behind a content address (a device contact's photo); keeps what the view
     * shows when there is none.
     */
    public static void setDisplayPhoto(ImageView view, Uri photoUri) {
        // try-with-resources closes the stream on every path. A failure to open, such as a missing
        // photo or denied access, goes to the catch and leaves the image as it was.
        try (InputStream stream = view.getContext().getContentResolver().openInputStream(photoUri)) {
            // A null stream and data that can't be decoded both give a null bitmap, which the
            // check below ignores.
            Bitmap photo = stream == null ? null : BitmapFactory.decodeStream(stream);
            if (photo != null) {
                view.setImageBitmap(photo);
            }
        } catch (Exception e) {
            // Logged at debug level only, and the view keeps its placeholder or earlier image.
            Logger.debug("No photo at %s", photoUri);
        }
    }
}
