// Stand-in for Anko's dialog helpers (org.jetbrains.anko, not served by any registry): alert(...)
// builds an AlertDialog with the AppCompat builder; only the members the app calls.
@file:JvmName("DialogsKt")

package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Builds a dialog; [show] creates and shows it.
 */
interface AlertBuilder<out D : DialogInterface> {
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

class AndroidAlertBuilder(context: Context) : AlertBuilder<AlertDialog> {
    /**
     * Anko's AndroidAlertBuilder wraps the framework android.app.AlertDialog.Builder, not the
     * AppCompat one used here.
     */
    private val builder = AlertDialog.Builder(context)

    fun setMessage(message: Int) {
        builder.setMessage(message)
    }

    fun setTitle(title: Int) {
        builder.setTitle(title)
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

/**
 * A dialog with the message and title resources; [init] adds the buttons.
 */
fun Context.alert(
    message: Int,
    title: Int? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    return AndroidAlertBuilder(this).apply {
        setMessage(message)
        title?.let { setTitle(it) }
        init?.invoke(this)
    }
}
