/*
 * Adapts an AvatarLoadCallback to the application's DeviceUnregisterCallback. A success is logged
 * and forwarded to onLoaded, while a failure is only logged.
 */
package com.welsanor.call.parking

import com.welsanor.frsiplibrary.applications.FrsipApplication
import unnamed.AvatarLoadCallback
import unnamed.Logger

class AvatarFetchCallback(private val callback: AvatarLoadCallback) :
    FrsipApplication.DeviceUnregisterCallback {
    override fun onSuccess() {
        Logger.debug("Avatar fetched successfully.")
        callback.onLoaded()
    }

    override fun onFailure() {
        // The wrapped callback gets no failure notice, so a caller waiting on onLoaded hears
        // nothing when the fetch fails.
        Logger.debug("Avatar failed to fetch")
    }
}
