/*
 * Supplies a function object that builds a new _Toolbar from the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object ToolbarFactory : Function1<Context, _Toolbar> {
    override fun invoke(ctx: Context): _Toolbar = _Toolbar(ctx)
}
