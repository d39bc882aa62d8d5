/*
 * Wraps a repository outcome in one type that Java and Kotlin callers both use. The companion's
 * @JvmStatic factories build it: success returns the Success subclass, while error and loading
 * build a plain Result. Callers therefore tell outcomes apart by status, not by subclass.
 */
package com.welsanor.frsiplibrary.network.retro

import unnamed.ApiError

/**
 * Outcome of a repository call: a status, the data of a success and the error of a failure.
 * Success and Fail are the two finished outcomes; LOADING marks a request still running.
 */
open class Result<out T>(val status: Status, val data: T?, val error: ApiError?) {

    enum class Status {
        SUCCESS, ERROR, LOADING
    }

    class Success<out T>(data: T) : Result<T>(Status.SUCCESS, data, null)

    /**
     * A failure raised on this side (no data, permission missing, I/O); its message becomes the
     * error's message and the exception its detail.
     */
    class Fail(exception: Throwable) :
        Result<Nothing>(Status.ERROR, null, ApiError.from(exception))

    /**
     * The data of a success, null for any other status.
     */
    fun succ(): T? = if (status == Status.SUCCESS) data else null

    override fun toString(): String = "Result(status=$status, data=$data, error=$error)"

    companion object {
        @JvmStatic
        fun <T> success(data: T): Result<T> = Success(data)

        @JvmStatic
        fun <T> error(error: ApiError?): Result<T> = Result(Status.ERROR, null, error)

        @JvmStatic
        fun <T> loading(data: T? = null): Result<T> = Result(Status.LOADING, data, null)
    }
}
