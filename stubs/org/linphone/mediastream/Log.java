// Stand-in for the org.linphone.mediastream.Log SDK class (our own code, no media, no network).
package org.linphone.mediastream;

public class Log {
    private static final String TAG = "mediastream";

    /** Writes the arguments, separated by spaces, as one debug line of the Android log. */
    public static void d(Object... objects) {
        StringBuilder line = new StringBuilder();
        for (Object object : objects) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(object);
        }
        android.util.Log.d(TAG, line.toString());
    }
}
