/*
 * Supplies a function object that builds a new _ViewAnimator from the given Context.
 */
package org.jetbrains.anko

import android.content.Context

internal object ViewAnimatorFactory : Function1<Context, _ViewAnimator> {
    override fun invoke(ctx: Context): _ViewAnimator = _ViewAnimator(ctx)
}
