// Stand-in for Anko's Context.runOnUiThread (org.jetbrains.anko, not served by any registry): runs
// the block on the main thread, at once when already there.
@file:JvmName("ContextUtilsKt")

package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

private val contextMainHandler = Handler(Looper.getMainLooper())

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else contextMainHandler.post { f() }
}
