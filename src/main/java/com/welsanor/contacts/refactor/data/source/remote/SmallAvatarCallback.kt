/*
 * Adapts an AvatarLoadCallback to the application's callback type for small avatar loads: success
 * logs and calls onLoaded, and failure is only logged.
 */
package com.welsanor.contacts.refactor.data.source.remote

import com.welsanor.frsiplibrary.applications.FrsipApplication
import unnamed.Logger
import unnamed.AvatarLoadCallback

class SmallAvatarCallback(private val callback: AvatarLoadCallback) : FrsipApplication.DeviceUnregisterCallback {
    override fun onFailure() {
        Logger.debug("Avatar failed to fetch")
    }

    override fun onSuccess() {
        Logger.debug("Avatar fetched successfully.")
        callback.onLoaded()
    }
}
