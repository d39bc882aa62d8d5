/*
 * Supplies a function object that builds a new _ScrollView from the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object ScrollViewFactory : Function1<Context, _ScrollView> {
    override fun invoke(ctx: Context): _ScrollView = _ScrollView(ctx)
}
