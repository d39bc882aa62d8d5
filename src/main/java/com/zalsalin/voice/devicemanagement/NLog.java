/*
 * Writes informational messages to the Android log under the caller's tag, through the one
 * overridable method i.
 */
package com.zalsalin.voice.devicemanagement;

import android.util.Log;

/**
 * Log sink handed to the device management helpers. Writes to logcat; an application that keeps
 * its own log can pass a subclass that forwards there instead.
 */
public class NLog
{
    /**
     * Logs an informational message under the given tag.
     */
    public void i(String tag, String message) {
        Log.i(tag, message);
    }
}
