/*
 * Holds small helpers for the contact list: fixed section keys that sort favourites first and
 * other signs last, phone number normalisation, choosing a palette swatch for a header colour, and
 * tinting the status bar.
 */
package com.welsanor.frsiplibrary.utilities

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.palette.graphics.Palette

/**
 * List section of favourite contacts; sorts before every letter.
 */
fun getStarKey(): Char = '\u0001'

/**
 * List section of names starting with a sign other than a digit; sorts after every letter and
 * before the digits' section ("\uFFFF").
 */
fun getOtherKey(): Char = '\uFFFE'

/**
 * The number with everything but digits and a leading '+' removed: "+1 (555) 010-2000" gives
 * "+15550102000".
 */
fun normalizeNumber(number: String): String {
    // Trimmed first so a '+' after leading spaces still counts as leading; a '+' anywhere else is
    // dropped with the other non-digits, and "+" alone gives "+".
    val trimmed = number.trim()
    val digits = trimmed.filter { it.isDigit() }
    return if (trimmed.startsWith("+")) "+$digits" else digits
}

/**
 * The swatch a header colour is taken from: vibrant, else muted, else the dominant one.
 */
fun pickSwatch(palette: Palette): Palette.Swatch? =
    palette.vibrantSwatch ?: palette.darkVibrantSwatch ?: palette.mutedSwatch ?: palette.darkMutedSwatch
    ?: palette.dominantSwatch

/**
 * Colours the status bar with a colour value (not a resource).
 */
fun Activity.setStatusBarColor(color: Int) {
    // Below Lollipop the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The flag is needed for the window to draw the status bar background in the given colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }
}
