/*
 * The test finds the launcher activity the way the system does, by resolving a MAIN/LAUNCHER
 * intent against the app's manifest, instead of naming the splash class. The splash activity is
 * built and its screen printed. Then the main looper is moved two seconds ahead in fake time. The
 * intent the splash started is replayed into a new login activity, whose screen is printed too.
 * Printing walks the decor view tree depth first and leaves out hidden subtrees.
 */
package com.welsanor.frsipmobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welsanor.frsipmobile.application.WelsanorMobileApplication
import com.welsanor.frsipmobile.login.LoginActivity
import com.welsanor.stub.backend.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The program's start, as a device runs it: the manifest's launcher activity under the real
 * Application, with the stub server up; the splash screen hands on to the login screen. What each
 * screen shows is printed (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun launcherGoesFromSplashToLogin() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is WelsanorMobileApplication)

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test if the manifest declares no launcher activity or more than one.
        val info = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val splashClass = Class.forName(info.name) as Class<out Activity>
        // The same intent, now pointed at the resolved class, is given to the activity as its
        // starting intent.
        val splash = Robolectric.buildActivity(splashClass, launcher.setClassName(app, info.name)).setup().get()
        printScreen("splash", splash)

        // idleFor moves the paused main looper's clock two seconds ahead, so work the splash
        // posted with a delay runs. idle() alone would run only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        printScreen("login", login)
    }

    private fun printScreen(name: String, activity: Activity) {
        println("== $name screen (${activity.javaClass.simpleName})")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden view hides all its children too, so the whole subtree is skipped.
        if (view.visibility != View.VISIBLE) return
        if (view is android.widget.ImageView && view.drawable != null) {
            // Views without an id are printed under the word "image", since getResourceEntryName
            // needs a real resource id.
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "image"
            println("  [${view.javaClass.simpleName}] $name")
        }
        if (view is TextView) {
            // An empty field falls back to its hint, so blank inputs still print what they are
            // for.
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }
            if (text.isNotBlank()) println("  [${view.javaClass.simpleName}] $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
