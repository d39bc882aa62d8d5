/*
 * Supplies a function object that builds a new _TableLayout from the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object TableLayoutFactory : Function1<Context, _TableLayout> {
    override fun invoke(ctx: Context): _TableLayout = _TableLayout(ctx)
}
