/*
 * Gives presenters a main-thread coroutine scope in which all jobs share one supervisor job, and
 * detach cancels that job.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base of the MVP presenters: a coroutine scope on the main thread whose jobs end with [detach].
 * [networkContext] is the context their repository calls run in; one failing job does not cancel
 * the others.
 */
open class BasePresenter : CoroutineScope {
    /**
     * A val, so after detach the scope stays cancelled and anything launched later is cancelled
     * before it runs.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    val networkContext: CoroutineContext
        get() = coroutineContext

    open fun detach() {
        job.cancel()
    }
}
