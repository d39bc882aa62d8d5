/*
 * Runs the mobile-folder migration and then the acute-folder migration of AppSettings, in that
 * order, on the calling thread.
 */
package com.welsanor.messaging.util

import android.content.Context
import unnamed.AppSettings

/**
 * Moves the chat's files from the folders of the app's former names to its current one.
 */
object FileMigration {

    @JvmStatic
    fun migrate(context: Context) {
        AppSettings.migrateMobileFolder(context)
        AppSettings.migrateAcuteFolder(context)
    }
}
