/*
 * Reports the result of a group list request, either parsed groups or an error message.
 */
package com.welsanor.meetMe.network

import java.util.ArrayList

import unnamed.ConferenceGroup

/**
 * Group list callback.
 */
interface GroupListCallback {
    fun onSuccess(groups: ArrayList<ConferenceGroup>)
    fun onError(errorMessage: String)
}
