/*
 * A compound layout shows a presence state as a line image in the start icon, a state image in the
 * end icon and a status label. Construction inflates the layout and applies the XML attributes.
 * Every public setter funnels into the five-argument setStatus. That method maps the integer state
 * to a State entry through findState and picks the images, turning status identifiers into display
 * names through toStatusName. It can then cross-fade the start icon out and the end icon in.
 * savedState keeps the last raw value passed in.
 */
package com.welsanor.frsiplibrary.custom.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.welsanor.frsiplibrary.R
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.frsiplibrary.presence.State.AVAILABLE
import com.welsanor.frsiplibrary.presence.State.BREAK
import com.welsanor.frsiplibrary.presence.State.LONG_BREAK
import com.welsanor.frsiplibrary.presence.State.OFFLINE
import com.welsanor.frsiplibrary.presence.State.OFF_WORK

/**
 * The constructor takes a non-null AttributeSet, so the view is built from XML or with an explicit
 * attribute set.
 */
class PresenceView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val startIcon: ImageView
    private val endIcon: ImageView
    private val statusText: TextView
    private var textColor: Int
    private var textSize: Float
    private var shortView: Boolean
    /**
     * The raw stateValue from the latest setStatus call is kept even when no State matches it, and
     * it stays 0 until the first call.
     */
    var savedState = 0
        private set

    init {
        inflate(context, R.layout.presence_view, this)
        startIcon = findViewById(R.id.status_icon_start)
        endIcon = findViewById(R.id.status_icon_end)
        statusText = findViewById(R.id.tv_status)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PresenceView)
        startIcon.setImageDrawable(typedArray.getDrawable(R.styleable.PresenceView_icon_start))
        endIcon.setImageDrawable(typedArray.getDrawable(R.styleable.PresenceView_icon_end))
        statusText.text = typedArray.getString(R.styleable.PresenceView_status)
        textColor = typedArray.getColor(R.styleable.PresenceView_android_textColor, Color.BLACK)
        // getDimensionPixelSize returns pixels, so the fallback of 12 is 12 px, and it is applied
        // with COMPLEX_UNIT_PX so it is not scaled again.
        textSize = typedArray.getDimensionPixelSize(R.styleable.PresenceView_android_textSize, 12).toFloat()
        shortView = typedArray.getBoolean(R.styleable.PresenceView_short_view, false)
        statusText.setTextColor(textColor)
        // A size that resolves to 0 leaves the text size from the layout in place.
        if (textSize > 0) {
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        typedArray.recycle()
    }

    /**
     * Returns the image resource for the given status name.
     */
    private fun resolveImageResource(stateValue: Int, statusName: String): Int {
        // The status may be an identifier or a display name, so it is translated first and then
        // compared, ignoring case, with the display names in a fixed order. The first match wins.
        // A status matching MEETING's name returns MEETING's image even when stateValue maps to
        // BREAK. With no match, the image comes from stateValue.
        val translated = toStatusName(statusName)

        if (translated.equals(resources.getString(State.OFF_WORK.status), true)) {
            return State.OFF_WORK.imageResource
        }

        if (translated.equals(resources.getString(State.BREAK.status), true)) {
            return State.BREAK.imageResource
        }

        if (translated.equals(resources.getString(State.MEETING.status), true)) {
            return State.MEETING.imageResource
        }

        if (translated.equals(resources.getString(State.VACATION.status), true)) {
            return State.VACATION.imageResource
        }

        if (translated.equals(resources.getString(State.BREAK.status), true)) {
            return State.BREAK.imageResource
        }
        return findState(stateValue).imageResource
    }

    private fun findState(stateValue: Int): State {
        // The scan is linear and returns the first entry whose state field equals the value, so
        // the earlier declaration wins if two entries share a value.
        for (state in State.values()) {
            if (state.state == stateValue) {
                return state
            }
        }

        // An unmatched state value of 3 is shown as off work
        if (stateValue == 3) {
            return OFF_WORK
        }

        // Every other unmatched value, negatives included, falls back to AVAILABLE, so a State is
        // always returned.
        return AVAILABLE
    }

    /**
     * Given an identifier value, return the corresponding status value.
     *
     * E.g. "off_work" will be translated to "Off Work".
     *
     */
    private fun toStatusName(statusValue: String): String {
        // The comparison is exact and case-sensitive against each identifier string, and unmatched
        // input comes back unchanged, so display names pass through as they are.
        for (state in State.values()) {
            if (resources.getString(state.identifier) == statusValue) {
                return resources.getString(state.status)
            }
        }
        return statusValue
    }

    private fun animateStatusChange() {
        val fadeOut = AnimationUtils.loadAnimation(context, R.anim.status_fadeout)
        val fadeIn = AnimationUtils.loadAnimation(context, R.anim.status_fadein)

        // The start icon stays laid out during the fade-out and is set to GONE only when it ends,
        // while the end icon is made visible first so its fade-in can be seen.
        startIcon.startAnimation(fadeOut)
        endIcon.visibility = View.VISIBLE
        endIcon.startAnimation(fadeIn)

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                startIcon.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    /**
     * This variant can animate and always passes iconOnly as false.
     */
    fun setStatus(stateValue: Int, status: String = "", animate: Boolean = false, hideText: Boolean = false) {
        setStatus(stateValue, status, animate, false, hideText)
    }

    /**
     * This variant forces iconOnly and never animates.
     */
    fun setStatusIconOnly(stateValue: Int, status: String = "", hideText: Boolean = false) {
        setStatus(stateValue, status, false, true, hideText)
    }
    /**
     * Updates and animates the presence view.
     *
     * @param stateValue    the presence state value
     * @param status        a status identifier or status name
     * @param animate       whether to animate the transition of status
     * @param iconOnly      whether to show only the end icon
     * @param hideText      whether to hide the status text
     */
    fun setStatus(stateValue: Int, status: String, animate: Boolean = false, iconOnly: Boolean = false, hideText: Boolean = false) {
        val state = findState(stateValue)

        savedState = stateValue

        if (shortView) {
            startIcon.setImageResource(state.shortLineResource)
        } else {
            startIcon.setImageResource(state.lineResource)
        }

        // An empty string or the literal text "null" counts as no status, and the end icon shows
        // the state's own image.
        if (status.isEmpty() || status.contentEquals("null")) {
            endIcon.setImageResource(state.imageResource)
        } else {
            // The code comes from the resolved State, so an unmatched 3 takes the OFF_WORK branch
            // and other unmatched values take AVAILABLE. For any state outside these branches, the
            // end icon keeps its previous image.
            val stateCode = state.state

            if (stateCode == BREAK.state || stateCode == OFF_WORK.state) {
                endIcon.setImageResource(resolveImageResource(stateValue, status))
            } else if (stateCode == AVAILABLE.state) {
                endIcon.setImageResource(state.imageResource)
            } else if (stateCode == OFFLINE.state) {
                endIcon.setImageResource(state.imageResource)
            } else if (stateCode == LONG_BREAK.state) {
                endIcon.setImageResource(resolveImageResource(stateValue, status))
            }
        }

        /**
         * Check whether this status is break or
         * long break to display status name as a
         * status text view text
         *
         */
        if (status != "" && !status.contentEquals("null") &&
                (stateValue == BREAK.state || stateValue == LONG_BREAK.state)) {
            // This test uses the raw stateValue, so custom text appears only for the exact BREAK
            // or LONG_BREAK values. An identifier becomes its display name, and any other text is
            // shown as given.
            statusText.text = toStatusName(status)
        } else {
            statusText.text = resources.getString(state.status)
        }

        // A short view always hides the label, whatever hideText says.
        if (hideText || shortView) {
            statusText.visibility = View.GONE
        }

        // Icon-only mode swaps the icons at once, with no animation, so animate is ignored.
        if (iconOnly) {
            endIcon.visibility = View.VISIBLE
            startIcon.visibility = View.GONE
        } else {
            if (animate) animateStatusChange()
        }
    }

}
