/*
 * A Logger.Tree that writes each log call as one timestamped line, followed by any stack trace, to
 * that file. The synchronized log method puts concurrent calls in order, which also guards the
 * shared SimpleDateFormat, since that class is not thread-safe.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app's log to a file in its private files folder ("app.log"), the log a diagnosis
 * report sends. The file is started afresh once it passes 2 MB.
 */
public final class ApplicationLogTree extends Logger.Tree {

    private static final long MAX_SIZE = 2 * 1024 * 1024;
    private final File file;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public ApplicationLogTree(Context context) {
        this.file = new File(context.getFilesDir(), "app.log");
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        // Checked before every write: a file at 2 MB or more is opened without append, so
        // FileWriter empties it and this line is the first of the new file.
        boolean append = file.length() < MAX_SIZE;
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, append))) {
            // Priority minus Log.VERBOSE picks the letter and is clamped to 0..5: DEBUG (3) gives
            // 'D' and ASSERT (7) gives 'A'.
            writer.println(format.format(new Date()) + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - Log.VERBOSE))) + "/" + tag + ": " + message);
            if (t != null) {
                t.printStackTrace(writer);
            }
        } catch (IOException e) {
            Log.w("ApplicationLogTree", "log file not writable", e);
        }
    }
}
