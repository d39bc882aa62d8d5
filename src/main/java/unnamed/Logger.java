/*
 * Routes the whole app's log calls to a list of Tree sinks. Every static shorthand and every
 * Tagged instance ends in dispatch, which copies the planted trees under a lock, formats the
 * message once and gives the same text, priority, tag and throwable to each tree. Nothing is
 * written until plant has been called, and a planted tree is never removed.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide logger. Messages are formatted once (String.format when arguments are given) and
 * handed to every planted tree; with no tree planted nothing is written.
 */
public final class Logger {

    /**
     * The tag of every static method, and of forTag(null).
     */
    private static final String DEFAULT_TAG = "frSIP";
    /**
     * Guarded by its own monitor: plant adds under it and dispatch copies it under it, so a plant
     * on one thread doesn't disturb a dispatch on another.
     */
    private static final List<Tree> trees = new ArrayList<>();

    private Logger() {
    }

    /**
     * Receives every message logged through Logger once it is planted.
     */
    public abstract static class Tree {
        /**
         * Called outside the lock, with the text already formatted; t is null for calls without a
         * throwable.
         */
        protected abstract void log(int priority, String tag, String message, Throwable t);
    }

    /**
     * Writes to logcat.
     */
    public static class DebugTree extends Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Log.println takes the same priority constants dispatch passes; when there is a
            // throwable, its stack trace follows the message after a newline.
            Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
        }
    }

    /**
     * Logs under a fixed tag (LinphoneManager's core log domains, the push handler).
     */
    public static final class Tagged {
        private final String tag;

        /**
         * Package-private, so outside code gets an instance only through forTag or logT.
         */
        Tagged(String tag) {
            this.tag = tag;
        }

        /**
         * Each level formats the same way as the static methods, but Tagged never passes a
         * throwable.
         */
        public void debug(String message, Object... args) {
            dispatch(Log.DEBUG, tag, null, message, args);
        }

        public void info(String message, Object... args) {
            dispatch(Log.INFO, tag, null, message, args);
        }

        public void warning(String message, Object... args) {
            dispatch(Log.WARN, tag, null, message, args);
        }

        public void error(String message, Object... args) {
            dispatch(Log.ERROR, tag, null, message, args);
        }

        /**
         * Logs at Log.ASSERT, the highest priority; nothing here ends the process.
         */
        public void fatal(String message, Object... args) {
            dispatch(Log.ASSERT, tag, null, message, args);
        }
    }

    /**
     * A tree planted twice receives every message twice.
     */
    public static void plant(Tree tree) {
        synchronized (trees) {
            trees.add(tree);
        }
    }

    public static Tagged forTag(String tag) {
        return new Tagged(tag == null ? DEFAULT_TAG : tag);
    }

    public static Tagged logT(String tag) {
        return forTag(tag);
    }

    /**
     * A null message becomes "null". With no arguments the message comes back untouched, so a
     * literal % needs no escaping. Locale.US keeps numbers alike on every device: 1.5 stays "1.5",
     * never "1,5". A bad pattern, such as %d given a string, yields the raw message instead of
     * throwing.
     */
    static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(Locale.US, message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    /**
     * The early return skips formatting when no tree is planted; copying to an array lets the
     * trees run without the lock held, and a tree planted during the loop gets the next message.
     */
    private static void dispatch(int priority, String tag, Throwable t, String message, Object... args) {
        Tree[] planted;
        synchronized (trees) {
            if (trees.isEmpty()) {
                return;
            }
            planted = trees.toArray(new Tree[0]);
        }
        String text = format(message, args);
        for (Tree tree : planted) {
            tree.log(priority, tag, text, t);
        }
    }

    /**
     * v, d, log, logf, logFormatted and the other short names below only forward to these level
     * methods; logEvent and note log at INFO.
     */
    public static void verbose(String message, Object... args) {
        dispatch(Log.VERBOSE, DEFAULT_TAG, null, message, args);
    }

    public static void v(String message, Object... args) {
        verbose(message, args);
    }

    public static void debug(String message, Object... args) {
        dispatch(Log.DEBUG, DEFAULT_TAG, null, message, args);
    }

    /**
     * The Throwable overloads pass t on, so DebugTree appends its stack trace.
     */
    public static void debug(Throwable t, String message, Object... args) {
        dispatch(Log.DEBUG, DEFAULT_TAG, t, message, args);
    }

    public static void d(String message, Object... args) {
        debug(message, args);
    }

    public static void log(String message, Object... args) {
        debug(message, args);
    }

    public static void logf(String message, Object... args) {
        debug(message, args);
    }

    public static void logFormatted(String message, Object... args) {
        debug(message, args);
    }

    public static void logEvent(String message, Object... args) {
        info(message, args);
    }

    public static void info(String message, Object... args) {
        dispatch(Log.INFO, DEFAULT_TAG, null, message, args);
    }

    public static void i(String message, Object... args) {
        info(message, args);
    }

    public static void note(String message, Object... args) {
        info(message, args);
    }

    public static void warn(String message, Object... args) {
        dispatch(Log.WARN, DEFAULT_TAG, null, message, args);
    }

    public static void warn(Throwable t, String message, Object... args) {
        dispatch(Log.WARN, DEFAULT_TAG, t, message, args);
    }

    public static void warning(String message, Object... args) {
        warn(message, args);
    }

    public static void w(String message, Object... args) {
        warn(message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        warn(t, message, args);
    }

    public static void error(String message, Object... args) {
        dispatch(Log.ERROR, DEFAULT_TAG, null, message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        dispatch(Log.ERROR, DEFAULT_TAG, t, message, args);
    }

    /**
     * The message is String.valueOf(t), and the null argument array makes format return it
     * unchanged, so a % in the exception text is not read as a format specifier.
     */
    public static void error(Throwable t) {
        dispatch(Log.ERROR, DEFAULT_TAG, t, String.valueOf(t), (Object[]) null);
    }

    public static void logError(String message, Object... args) {
        error(message, args);
    }

    public static void e(String message, Object... args) {
        error(message, args);
    }

    public static void e(Throwable t) {
        error(t);
    }

    public static void e(Throwable t, String message, Object... args) {
        error(t, message, args);
    }

    public static void exception(Throwable t) {
        error(t);
    }

    public static void exception(Throwable t, String message, Object... args) {
        error(t, message, args);
    }
}
