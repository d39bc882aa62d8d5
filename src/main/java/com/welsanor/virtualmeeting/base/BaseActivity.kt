/*
 * Subclasses launch coroutines on the activity itself. Because the job is a SupervisorJob, one
 * failing child does not cancel its siblings, and cancelling it in onDestroy stops every job still
 * running.
 */
package com.welsanor.virtualmeeting.base

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base of the meeting screens: a coroutine scope on the main thread whose jobs end with the
 * activity.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
