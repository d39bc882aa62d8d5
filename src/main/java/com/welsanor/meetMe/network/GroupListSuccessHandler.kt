/*
 * Turns a successful group list response into ConferenceGroup objects and hands them to the
 * callback. A parse failure goes to the callback's error path instead.
 */
package com.welsanor.meetMe.network

import org.json.JSONException
import org.json.JSONObject

import unnamed.ConferenceGroup

import java.util.ArrayList

/**
 * Group list success handler.
 */
class GroupListSuccessHandler(action: ConferenceRequest.ConferenceAction,
                              private val callback: GroupListCallback?) :
        ConferenceRequest.ResponseListener(action) {

    override fun onResponse(response: JSONObject) {
        super.onResponse(response)

        // Parse response
        try {
            // A response without a "list" array throws JSONException, which the catch below
            // handles.
            val list = response.getJSONArray("list")
            val groupList = ConferenceGroup().parse(list)
            callback?.onSuccess(groups = groupList as ArrayList<ConferenceGroup>)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback?.onError(errorMessage = (e.message ?: ""))
        }
    }

}
