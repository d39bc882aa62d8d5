/*
 * Adds a status-bar-coloured strip and system-bar padding to an activity's content on Android 15
 * and newer. enableEdgeToEdge installs an insets listener on the content view. Each time insets
 * are dispatched, the listener does three things: it finds or creates a tagged strip sized to the
 * status-bar height, sets light or dark bar icons from the night-mode setting, and optionally pads
 * the content by the system-bar, caption-bar and cutout insets. The two mutable fields live on a
 * singleton, so they apply to every activity that calls in afterwards.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.welsanor.frsiplibrary.R

object EdgeToEdgeHelper {

    /**
     * When null, colorPrimaryDark from resources is used for the strip instead.
     */
    @JvmStatic
    var statusBarColor: Int? = null
    /**
     * When false, the insets are only used for the strip, and the content is left unpadded so it
     * draws under the bars.
     */
    @JvmStatic
    var applyInsetPadding: Boolean = true

    fun Activity.applyEdgeToEdge(activity: Activity) {
        // Below API 35 this does nothing, so the platform's default bar handling stays in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val contentView = findViewById<View>(android.R.id.content)

            if (contentView == null) {
                Logger.debug("No content view found")
                return
            }
            ViewCompat.setOnApplyWindowInsetsListener(contentView) { view, insets ->

                val systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.captionBar()
                            or WindowInsetsCompat.Type.displayCutout()
                )

                val statusHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top

                val bgColor = statusBarColor ?: activity.resources.getColor(R.color.colorPrimaryDark)

                val window = window
                // The listener can fire many times, so the strip is looked up by tag and reused
                // rather than added again.
                ensureStatusBarView(
                    activity = activity,
                    window = window,
                    color = bgColor,
                    applyDecorViewForDialog = true,
                    height = statusHeight
                )
                // In day mode, light bar appearance gives dark icons on the light bars; in night
                // mode the icons turn light.
                val isLightBar = !isNightMode(activity)
                WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = isLightBar
                WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightNavigationBars = isLightBar

                if (applyInsetPadding) {
                    view.setPadding(
                        systemBars.left,
                        systemBars.top,
                        systemBars.right,
                        systemBars.bottom
                    )
                }

                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }

    /**
     * Returns the single view tagged "status_bar" in the chosen parent. An existing one is shown
     * again and retinted, but its height is not changed; otherwise a new one is created and
     * appended.
     */
    fun ensureStatusBarView(
        activity: Activity,
        window: Window,
        color: Int?,
        applyDecorViewForDialog: Boolean = false,
        height: Int
    ): View {

        val decorView = if (applyDecorViewForDialog) {
            window.decorView as ViewGroup
        } else {
            window.findViewById<View>(R.id.content) as ViewGroup
        }

        val existing = decorView.findViewWithTag<View>("status_bar")
        if (existing != null) {
            if (existing.visibility == View.GONE) {
                existing.visibility = View.VISIBLE

            }
            // A null colour falls back to colorPrimaryDark here, while a newly created strip falls
            // back to black.
            color?.let { existing.tint(it) } ?: existing.tint(activity.resources.getColor(R.color.colorPrimaryDark))
            return existing
        }

        val statusBarView = createStatusBarView(
            activity = activity,
            context = window.context,
            color = color,
            height = height
        )
        // addView places the strip last, so it draws above earlier siblings.
        decorView.addView(statusBarView)

        return statusBarView
    }

    private fun createStatusBarView(
        activity: Activity,
        context: Context,
        color: Int?,
        height: Int
    ): View {

        val statusBar = View(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            )
            if (color != null)
                this.tint(color)
            else
                setBackgroundColor(Color.parseColor("#000000"))
            tag = "status_bar"
        }
        return statusBar
    }

    fun enableEdgeToEdge(activity: Activity) {
        activity.applyEdgeToEdge(activity)
    }

    fun isNightMode(activity: Activity): Boolean {
        // Masking uiMode keeps only the night bits, so only an explicit night setting counts; an
        // undefined mode counts as day.
        val nightModeFlags =
            activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }
}
