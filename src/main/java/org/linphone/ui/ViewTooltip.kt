/*
 * A builder for a one-off tooltip: create takes the activity and the anchor, each setter returns
 * the same instance for chaining, and show builds a TextView bubble inside a PopupWindow. The
 * bubble is measured before it is shown, so its position can be worked out from the anchor's
 * screen location. After show, the settings are not read again, so changing them later has no
 * effect on a bubble already shown.
 */
package org.linphone.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A text bubble shown next to a view (below it, above it or beside it), that fades in and, when
 * asked, hides itself after a while or when tapped.
 */
class ViewTooltip private constructor(private val activity: Activity, private val anchor: View) {

    enum class Position { TOP, BOTTOM, LEFT, RIGHT }

    private var autoHide = false
    /**
     * Read only when autoHide is true.
     */
    private var autoHideMillis = 0L
    /**
     * The radius in pixels of the bubble's background corners.
     */
    private var corner = 0
    private var position = Position.BOTTOM
    private var text: CharSequence = ""
    private var color = Color.DKGRAY
    private var textColor = Color.WHITE
    /**
     * The length of the fade-in in milliseconds; 0 makes the bubble appear at once.
     */
    private var duration = 0L
    private var clickToHide = false

    fun setAutoHide(autoHide: Boolean, millis: Long) = apply { this.autoHide = autoHide; autoHideMillis = millis }

    fun setCorner(corner: Int) = apply { this.corner = corner }

    fun setPosition(position: Position) = apply { this.position = position }

    fun setText(text: CharSequence) = apply { this.text = text }

    fun setColor(color: Int) = apply { this.color = color }

    fun setTextColor(textColor: Int) = apply { this.textColor = textColor }

    fun setDuration(duration: Long) = apply { this.duration = duration }

    fun setClickToHide(clickToHide: Boolean) = apply { this.clickToHide = clickToHide }

    /**
     * Shows the bubble; returns the popup holding it.
     */
    fun show(): PopupWindow {
        // 12 dp turned into pixels: at a density of 2.0 the padding is 24 px.
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        val bubble = TextView(activity).apply {
            text = this@ViewTooltip.text
            setTextColor(textColor)
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(color)
                cornerRadius = corner.toFloat()
            }
            // The bubble starts fully transparent and fades in after the popup is shown.
            alpha = 0f
        }
        val popup = PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Measured with no limits, so the bubble's natural size is known before it is placed.
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val x: Int
        val y: Int
        when (position) {
            // With the anchor at (100, 300), 200×50, and a bubble of 120×60: BOTTOM gives (140,
            // 350), TOP gives (140, 240), LEFT (-20, 295), RIGHT (300, 295).
            Position.BOTTOM -> { x = location[0] + (anchor.width - bubble.measuredWidth) / 2; y = location[1] + anchor.height }
            Position.TOP -> { x = location[0] + (anchor.width - bubble.measuredWidth) / 2; y = location[1] - bubble.measuredHeight }
            Position.LEFT -> { x = location[0] - bubble.measuredWidth; y = location[1] + (anchor.height - bubble.measuredHeight) / 2 }
            Position.RIGHT -> { x = location[0] + anchor.width; y = location[1] + (anchor.height - bubble.measuredHeight) / 2 }
        }
        // Coordinates are clamped at 0 on the left and top only, so LEFT in the example above is
        // drawn at x 0; the right and bottom edges are not clamped.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, maxOf(0, x), maxOf(0, y))
        bubble.animate().alpha(1f).setDuration(duration).start()
        if (clickToHide) {
            bubble.setOnClickListener { popup.dismiss() }
        }
        if (autoHide) {
            // The isShowing check skips a popup that a tap already dismissed.
            Handler(Looper.getMainLooper()).postDelayed({ if (popup.isShowing) popup.dismiss() }, autoHideMillis)
        }
        // Returned so the caller can dismiss it early.
        return popup
    }

    companion object {
        fun create(activity: Activity, anchor: View): ViewTooltip = ViewTooltip(activity, anchor)
    }
}
