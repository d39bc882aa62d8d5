/*
 * Changes the avatar through the UI against a stub server. The test opens the settings tab, taps
 * the header picture, chooses the gallery option and delivers a picture as the activity result. It
 * then waits for the upload to reach the server and for the header to show the image. A gallery
 * activity is registered with the package manager so the pick intent resolves, and its result is
 * handed back by hand with receiveResult.
 */
package com.welsanor.settings

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Changing the avatar: on the settings tab the user taps the picture, chooses one from the
 * gallery; it is sent to the server, which hands it out from then on, and the header shows it.
 */
@RunWith(RobolectricTestRunner::class)
class AvatarJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aPictureFromTheGalleryBecomesTheAvatar() {
        val app = RuntimeEnvironment.getApplication()
        val user = stub.server.addUser("1001", "secret")
        val main = SettingsTab.open(stub.server, "1001", "secret")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // a gallery app on the device, holding one picture
        val picture = File(app.cacheDir, "beach.png")
        // A 40 by 30 PNG is written to the cache dir, and its width of 40 is what the last check
        // looks for in the header.
        picture.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        shadowOf(app.packageManager).addActivityIfNotPresent(gallery)
        // The filter matches GET_CONTENT for image types with the openable and default categories,
        // so a pick intent of that form resolves to this activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(gallery,
            IntentFilter(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*")
            })

        val header = main.findViewById<ImageView>(android.R.id.icon)
        header.performClick()
        val options = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        options.listView.performItemClick(null, 1, 1) // Choose from gallery
        // nextStartedActivityForResult holds the intent the tab started, and receiveResult answers
        // it with RESULT_OK and the picture's file Uri.
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        // The stub user's avatar is set once the upload arrives, and it must equal the file's
        // bytes exactly.
        waitFor { user.avatar != null }
        assertArrayEquals(picture.readBytes(), user.avatar)
        // Picasso hands its results over in batches, after a delay of the device's clock
        waitFor {
            // Each poll advances the main looper by 200 ms so that delayed deliveries to the
            // header can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            (header.drawable as? BitmapDrawable)?.bitmap?.width == 40
        }
    }
}
