/*
 * Checks how AudioRecorder reports to its Callback when a recording stops. A successful stop
 * reports the file path, a stop with nothing recording reports a failure, and a second stop does
 * not report again.
 */
package unnamed

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Records each callback as a string, so the order and number of reports can be compared as one
     * list.
     */
    private class Results : AudioRecorder.Callback {
        val events = mutableListOf<String>()
        override fun onFailure(eMessage: String) { events += "failure" }
        override fun onSuccess(audioPath: String) { events += "success $audioPath" }
    }

    @Test
    fun aStoppedRecordingIsReportedOnceToTheCallbackSetBeforeStop() {
        val recorder = AudioRecorder(app)
        val file = File(app.cacheDir, "busy.m4a")
        val results = Results()

        recorder.start(file)
        // The callback is attached after start, which shows that it only has to be in place by the
        // time stop runs.
        recorder.setCallback(results)
        recorder.stop()
        // a later stop (a cancel) does not reach the callback that already had its result
        recorder.stop()

        assertEquals(listOf("success ${file.path}"), results.events)
    }

    @Test
    fun stoppingWithoutARecordingIsAFailure() {
        val recorder = AudioRecorder(app)
        val results = Results()
        recorder.setCallback(results)

        // stop with no earlier start still reaches the callback, and as a failure.
        recorder.stop()

        assertEquals(listOf("failure"), results.events)
    }
}
