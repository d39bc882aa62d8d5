/*
 * Wraps a suspending Retrofit call of a WelsanorRepository into a Result, so a repository writes
 * safeApiCall { api.x() } and branches on the status.
 */
package com.welsanor.frsiplibrary.network.retro

import retrofit2.Response
import unnamed.ApiError
import unnamed.Logger

/**
 * Runs one Retrofit call of a repository: a 2xx answer gives SUCCESS with its body (null for an
 * empty body); any other status gives ERROR with the server's message; an exception (no
 * connection, unreadable body) gives ERROR with the exception's message. Callers never see an
 * exception.
 */
suspend fun <T> WelsanorRepository.safeApiCall(call: suspend () -> Response<T>): Result<T> {
    return try {
        val response = call()
        if (response.isSuccessful) {
            // Result.success(response.body()) is typed Result<T?>; the cast lets a null body pass
            // as SUCCESS with null data.
            @Suppress("UNCHECKED_CAST")
            Result.success(response.body()) as Result<T>
        } else {
            // The error body is read into a string here, which consumes it.
            val error = ApiError.fromResponse(response.code(), response.message(),
                    response.errorBody()?.string())
            Logger.error("Call failed: %s", error.message)
            Result.error(error)
        }
    } catch (e: Exception) {
        Logger.error("Call failed: %s", e.toString())
        Result.error(ApiError.from(e))
    }
}
