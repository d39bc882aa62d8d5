/*
 * Lets Kotlin code call the suspending updateFavoriteList with only the favorite data, passing the
 * caller's continuation straight to the defaults helper and returning its result or suspension
 * marker unchanged.
 */
package com.welsanor.contacts.refactor.data.source.remote

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import retrofit2.Response
import unnamed.GenericResponse

/**
 * updateFavoriteList without group data, which then is an empty JSON array: the default that
 * ContactApi.UpdateFavoriteListDefaults gives it (a Java interface declares no default values).
 */
suspend fun ContactApi.updateFavoriteList(favoriteData: String): Response<GenericResponse> =
    suspendCoroutineUninterceptedOrReturn {
        ContactApi.UpdateFavoriteListDefaults.`updateFavoriteList$default`(this, favoriteData, null, it, 2, null)
    }
