/*
 * Provides thread and keyboard helpers for views and activities, plus normalising a dialled
 * extension.
 */
package com.welsanor.frsiplibrary.utilities

import android.os.Looper

/**
 * True only when called on a thread whose looper is the main one; threads without a looper get
 * false.
 */
fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

/**
 * Hides the soft keyboard shown for this view's window.
 */
fun android.view.View.hideKeyboard() {
    val imm = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
    // Flag 0 asks for the keyboard to be hidden even if the user opened it explicitly.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Hides the soft keyboard of the focused view, if any.
 */
fun android.app.Activity.hideKeyboard() {
    (currentFocus ?: window?.decorView)?.hideKeyboard()
}

/**
 * A phone number or extension as it is dialled: without the spaces, dashes, dots and brackets it
 * is written with ("+1 (555) 010-99" gives "+155501099").
 */
fun String.normalizeExtension(): String = filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
