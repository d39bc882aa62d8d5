/*
 * Checks that the image preview screen returns every image it was given, along with one caption
 * per image. Two image files are written to the cache directory and passed in the "images" extra.
 * A caption is typed only while the first image is shown, then send is pressed. The result must
 * hold the same paths, an empty caption for the second image, and a GO_BACK_TO_APP flag of false.
 */
package com.welsanor.imagechooser.activity

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.welsanor.imagechooser.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewImageActivityTest {

    @Test
    fun sendingHandsOnEachImageWithTheCaptionTypedOnIt() {
        // Four zero bytes are enough here, because the test only needs the files to exist at these
        // paths.
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val images = arrayListOf(File(dir, "a.jpg").apply { writeBytes(ByteArray(4)) }.path,
            File(dir, "b.jpg").apply { writeBytes(ByteArray(4)) }.path)
        val intent = Intent(RuntimeEnvironment.getApplication(), PreviewImageActivity::class.java)
            .putStringArrayListExtra("images", images)
        val activity = Robolectric.buildActivity(PreviewImageActivity::class.java, intent).setup().get()

        activity.findViewById<EditText>(R.id.edtCaption).setText("the first one")
        // The send handler is called directly, with the send button as its view.
        activity.onSendClicked(activity.findViewById(R.id.fab_send))

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(images, result.getStringArrayListExtra("images"))
        // Captions line up with images by index: only the first image got one, so the second
        // image's caption is "".
        assertEquals(arrayListOf("the first one", ""), result.getStringArrayListExtra("captions"))
        // The fallback is true, so false can only come from a value the activity put in the
        // result.
        assertFalse(result.getBooleanExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", true))
    }
}
