// Stand-in for Firebase Crashlytics (a crash-reporting service, which needs the app maker's Firebase
// project): our own code, with only the members the app calls. Nothing is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Keeps the app's breadcrumb messages, the last ones that a crash report would carry, and writes
 * each to the device log.
 */
public final class FirebaseCrashlytics {

    private static final int MAX_MESSAGES = 64;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final ArrayDeque<String> messages = new ArrayDeque<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        // Caps by count, 64 messages; Crashlytics caps its log at 64 kB, dropping older entries.
        if (messages.size() == MAX_MESSAGES) {
            messages.removeFirst();
        }
        messages.addLast(message);
        Log.d("FirebaseCrashlytics", message);
    }
}
