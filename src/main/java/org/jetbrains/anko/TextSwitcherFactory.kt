/*
 * Supplies a function object that builds a new _TextSwitcher from the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object TextSwitcherFactory : Function1<Context, _TextSwitcher> {
    override fun invoke(ctx: Context): _TextSwitcher = _TextSwitcher(ctx)
}
