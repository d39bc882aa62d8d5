/*
 * Supplies a function object that builds a new _ViewSwitcher from the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object ViewSwitcherFactory : Function1<Context, _ViewSwitcher> {
    override fun invoke(ctx: Context): _ViewSwitcher = _ViewSwitcher(ctx)
}
