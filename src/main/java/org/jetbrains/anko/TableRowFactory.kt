/*
 * Supplies a function object that builds a new _TableRow from the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object TableRowFactory : Function1<Context, _TableRow> {
    override fun invoke(ctx: Context): _TableRow = _TableRow(ctx)
}
