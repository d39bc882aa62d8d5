/*
 * Gives the chat screens a common toolbar setup. A subclass names its toolbar colour, may name a
 * different status-bar colour, and calls setupToolbar once its toolbar view exists.
 */
package com.welsanor.messaging.v2.activity

import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

/**
 * Base of the chat's screens: a toolbar as the action bar, with the up button, and the status bar
 * in the screen's colour.
 */
abstract class IMBaseActivity : AppCompatActivity() {

    /** The colour resource of the screen's toolbar. */
    abstract fun getToolbarColor(): Int

    /** The colour resource of the screen's status bar: the toolbar's unless the screen says. */
    open fun getStatusBarColorRes(): Int = getToolbarColor()

    /** Makes [toolbar] the action bar, with the up button going back, in the screen's colour. */
    fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The up arrow acts like the back key rather than navigating to a parent screen.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val color = ContextCompat.getColor(this, getToolbarColor())
        toolbar.setBackgroundColor(color)
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, getStatusBarColorRes())
        }
    }
}
