/*
 * Wraps a password edit text and its TextInputLayout so that a form can check for emptiness and
 * show errors in one place. validate and showError write the layout's error, and the optional
 * watcher clears it again.
 */
package unnamed

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A password input with its layout: [validate] shows [validation] while the field is empty; with
 * [textWatcher] the error goes away as soon as the user types.
 */
class PasswordField(
    val edtPassword: TextInputEditText,
    val tilPassword: TextInputLayout,
    val validation: String,
    textWatcher: Boolean
) {
    init {
        if (textWatcher) {
            edtPassword.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Only non-empty text clears the error, so clearing the field does not bring
                    // the message back; only the next validate does.
                    if (!s.isNullOrEmpty()) {
                        tilPassword.error = null
                    }
                }
            })
        }
    }

    val text: String
        get() = edtPassword.text?.toString() ?: ""

    fun validate(): Boolean {
        val valid = text.isNotEmpty()
        // A valid field sets the error to null, which also removes any message that showError
        // left.
        tilPassword.error = if (valid) null else validation
        return valid
    }

    fun showError(message: String) {
        // The message stays until the user types, when the watcher is on, or until the next
        // validate.
        tilPassword.error = message
    }
}
