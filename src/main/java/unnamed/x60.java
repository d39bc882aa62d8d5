/*
 * Gathers static helpers for chat files: a MIME-based kind code, a voice clip's length from its
 * metadata, the shared storage path, and removal of a file's media store row.
 */
package unnamed;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

/**
 * The chat window's file helpers: the kind of a file by its name, the length of a voice clip, and
 * the shared storage files the media store lists.
 */
public class x60 {

    /** By the name's MIME type: 0 audio, 1 video, 2 text, 3 PDF, 4 any other file. */
    public static int w(String name) {
        String type = ImageFileDirectory.getMimeType(name);
        // A name with no known MIME type counts as any other file.
        if (type == null) {
            return 4;
        }
        // The prefixes are tried in order; a type of text/plain gives 2, and application/zip,
        // which matches none of them, gives 4.
        if (type.startsWith("audio/")) {
            return 0;
        }
        if (type.startsWith("video/")) {
            return 1;
        }
        if (type.startsWith("text/")) {
            return 2;
        }
        if (type.equals("application/pdf")) {
            return 3;
        }
        return 4;
    }

    /** The length of the audio file as minutes and seconds ("0:07"); "" when it cannot be read. */
    public static String x(Context context, File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return "";
            }
            // Milliseconds are truncated to whole seconds: 7900 gives "0:07" and 125000 gives
            // "2:05"; minutes are not capped, so 3725000 gives "62:05".
            long seconds = Long.parseLong(duration) / 1000L;
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } catch (RuntimeException e) {
            Logger.warn("Length of %s not read: %s", file.getPath(), e.toString());
            return "";
        } finally {
            // The retriever is released on every path; a failing release is ignored so that it
            // cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The path of the device's shared storage, where files the media store lists are kept. */
    public static String G() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Takes the file out of the media store's list, before it is deleted. */
    public static void e(Context context, File file) {
        // Only the media store row whose DATA column equals the path is removed; the file itself
        // is left on disk.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getPath()});
    }
}
