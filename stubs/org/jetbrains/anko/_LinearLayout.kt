// Stand-in for Anko's _LinearLayout (org.jetbrains.anko, not served by any registry): the
// LinearLayout its layout DSL builds.
package org.jetbrains.anko

import android.content.Context
import android.widget.LinearLayout

/**
 * Lacks Anko's lparams helpers.
 */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx)
