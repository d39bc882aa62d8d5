// Stand-in for Anko's AnkoInternals (org.jetbrains.anko.internals, not served by any registry):
// the helpers its layout DSL uses to build a view inside a parent.
package org.jetbrains.anko.internals

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup

object AnkoInternals {
    /** The context a view built inside [view] is made with. */
    fun getContext(view: View): Context = view.context

    /** The context, themed with [theme] unless it is 0. */
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme != 0) ContextThemeWrapper(ctx, theme) else ctx

    /** Adds the built view to its parent. */
    fun <T : View> addView(manager: ViewGroup, view: T) {
        // Takes only a ViewGroup; Anko's addView also adds to an AnkoContext.
        manager.addView(view)
    }
}
