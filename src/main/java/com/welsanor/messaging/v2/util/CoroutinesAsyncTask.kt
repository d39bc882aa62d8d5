package com.welsanor.messaging.v2.util

import android.os.AsyncTask.Status
import android.util.Log
import androidx.annotation.UiThread
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Replacement for AsyncTask, implemented with Kotlin coroutines.
 *
 * Call execute() on the main thread. doInBackground will take place on a background dispatcher,
 * the other callbacks are called on the main thread.
 * By default all tasks share a single background thread.
 *
 * @param taskName will be printed to logcat
 */
abstract class CoroutinesAsyncTask<Params, Progress, Result>(private val taskName: String) {

    companion object {
        /**
         * Shared single-thread dispatcher used by execute(params), created on first use.
         */
        var dispatcher: CoroutineDispatcher? = null
    }

    /**
     * Same tag for every subclass; taskName tells tasks apart.
     */
    private val tag: String by lazy { CoroutinesAsyncTask::class.java.simpleName }
    private fun log(s: String) = Log.d(tag, s)

    var job: Job? = null
    var deferred: Deferred<Result>? = null
    var cancelled: Boolean = false
        private set

    var status: Status = Status.PENDING

    /**
     * Runs onPreExecute on the UI thread,
     * then performs doInBackground on the shared background thread, in the same way as AsyncTask.
     *
     * After doInBackground completion, runs onPostExecute on the UI thread
     * unless the task was cancelled meanwhile.
     */
    @UiThread
    fun execute(vararg params: Params) {
        // Kept in the companion, so all tasks started through execute(params) run one at a time in
        // submission order.
        if (dispatcher == null) {
            dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        }
        execute(dispatcher!!, *params)
    }

    @UiThread
    fun execute(dispatcher: CoroutineDispatcher, vararg params: Params) {

        log(dispatcher.toString() + ".s  onPreExecute started")

        if (status != Status.PENDING) {
            when (status) {
                Status.RUNNING ->
                    throw IllegalStateException("Cannot execute task: the task is already running.")
                Status.FINISHED ->
                    throw IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)")
                else -> {}
            }
        }

        status = Status.RUNNING

        GlobalScope.launch(Dispatchers.Main) {
            // async is a child of this job, so job.join() below returns only after doInBackground
            // has finished and await does not suspend.
            job = launch(Dispatchers.Main) {

                onPreExecute()

                deferred = async(dispatcher) {
                    log(taskName + " doInBackground started")
                    doInBackground(*params)
                }
            }

            // join job first to make sure deferred is initialized before awaiting it
            job!!.join()

            // Checked after doInBackground completes, so cancel() at any earlier point skips
            // onPostExecute; doInBackground itself keeps running.
            if (!cancelled) {
                withContext(Dispatchers.Main) {
                    onPostExecute(deferred!!.await())
                    log(taskName + " doInBackground finished")
                    // Only reached when not cancelled, so a cancelled task stays RUNNING and a
                    // later execute still throws.
                    status = Status.FINISHED
                }
            }
        }
    }

    @UiThread
    fun cancel() {
        cancelled = true
        // onCancelled receives the result once doInBackground has finished
        GlobalScope.launch(Dispatchers.Main) {
            job?.join()
            deferred?.let { onCancelled(it.await()) }
        }
    }

    protected fun publishProgress(vararg progress: Progress) {
        GlobalScope.launch(Dispatchers.Main) {
            // The flag is read when the block runs on the main thread, so updates published before
            // cancel() but delivered after it are dropped too.
            if (!cancelled) onProgressUpdate(*progress)
        }
    }

    protected abstract fun doInBackground(vararg params: Params): Result

    protected open fun onPreExecute() = Unit

    protected open fun onProgressUpdate(vararg values: Progress) = Unit

    protected open fun onCancelled(result: Result) = Unit

    protected open fun onPostExecute(result: Result) = Unit
}
