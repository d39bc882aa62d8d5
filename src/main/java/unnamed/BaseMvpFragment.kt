/*
 * Ties a coroutine scope to the fragment's life. Coroutines launched from a subclass run on the
 * main thread under one supervisor job, which onDestroy cancels and then replaces. The toolbar
 * helpers reach the hosting activity only when it is an AppCompatActivity.
 */
package unnamed

import android.content.Context
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base of the MVP fragments: a coroutine scope on the main thread whose jobs end with the
 * fragment, and helpers for the hosting activity's action bar.
 */
abstract class BaseMvpFragment : Fragment(), CoroutineScope {
    /**
     * A supervisor job, so a failing child coroutine does not cancel its siblings; it is a var so
     * onDestroy can swap it.
     */
    private var job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /** The tag the fragment is added under. */
    open fun getFragmentTag(): String = javaClass.simpleName

    /**
     * requireContext throws IllegalStateException while the fragment is not attached.
     */
    fun appContext(): Context = requireContext().applicationContext

    /** Makes the toolbar the hosting activity's action bar. */
    fun setupToolbar(toolbar: Toolbar) {
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
    }

    /**
     * Null when the activity is gone, is not an AppCompatActivity, or has no action bar set.
     */
    fun actionBar(): ActionBar? = (activity as? AppCompatActivity)?.supportActionBar

    override fun onDestroy() {
        super.onDestroy()
        // Cancels everything the fragment started, then starts a fresh job so that launches after
        // onDestroy are not cancelled at once.
        job.cancel()
        job = SupervisorJob()
    }
}
