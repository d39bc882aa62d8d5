package com.welsanor.frsiplibrary.utilities

import android.os.Looper

fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

/**
 * Hides the soft keyboard shown for this view's window.
 */
fun android.view.View.hideKeyboard() {
    val imm = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Hides the soft keyboard of the focused view, if any.
 */
fun android.app.Activity.hideKeyboard() {
    (currentFocus ?: window?.decorView)?.hideKeyboard()
}
