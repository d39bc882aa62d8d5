/*
 * Builds a vertical form cell: a Material TextInputLayout wrapping a borderless black
 * TextInputEditText, followed by an inflated divider view. The constructor creates the input pair
 * and adds both children. It then reads the styleable contentType attribute, whose setter writes
 * the edit text's hint. The public properties forward text, error, hint, focus and divider
 * visibility to these inner views. The layout params objects are created once and kept in
 * companion fields, so every instance reuses the same objects.
 */
package com.welsanor.virtualmeeting.ui.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat

import unnamed.DensityUtils
import unnamed.TextStyleUtils
import unnamed.ViewTintUtils

class EditCellTextInputLinearLayout
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  companion object {
    private val dateFormat = SimpleDateFormat("EEE, MMM, d\nk:mm aa")

    // layout params are cached and shared between all cells
    private var defaultLayoutParams: LinearLayout.LayoutParams? = null
    private var frameLayoutParams: FrameLayout.LayoutParams? = null
    private var editTextLayoutParams: LinearLayout.LayoutParams? = null

    private fun buildLayoutParams(context: Context): LinearLayout.LayoutParams {
      // Returns the cached object when one exists; otherwise it creates MATCH_PARENT by
      // WRAP_CONTENT params and stores them, so later cells get that same instance.
      return defaultLayoutParams ?: LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
          .also {
            DensityUtils.dpToPx(20f, context)
            DensityUtils.dpToPx(0f, context)
            defaultLayoutParams = it
          }
    }

    private fun buildInputEditText(context: Context): TextInputEditText {
      val editText = TextInputEditText(context)
      ViewTintUtils.setTextColor(editText, Color.BLACK)
      TextStyleUtils.setTextSizeDimen(editText, R.dimen.virtual_meeting_detail_cell_description_text_size)
      // The cached params are shared by every edit text built here, so changing their fields on
      // one cell changes them for all cells.
      editText.layoutParams = editTextLayoutParams ?: LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
          .also { editTextLayoutParams = it }
      // A null background means the edit text draws no default background inside the input layout.
      editText.background = null
      return editText
    }

    private fun buildFrameParams(context: Context): FrameLayout.LayoutParams {
      return frameLayoutParams ?: FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
          .also { frameLayoutParams = it }
    }
  }

  private val inputLayout: TextInputLayout
  private val inputEditText: TextInputEditText
  private val dividerView: View

  var contentType: ContentType? = null
    /**
     * only update the hint when contentType changes
     */
    set(value) {
      // The comparison skips the resource lookup when the same value is set again. A null value or
      // a null titleStringId clears the hint.
      val oldValue = field
      if (oldValue != value) {
        field = value
        inputEditText.hint = value?.titleStringId?.let(context::getText)
      }
    }

  var editable: Boolean = true
    set(value) {
      // Both this layout and the inner edit text take the same focus flags.
      isFocusable = value
      isFocusableInTouchMode = value
      inputEditText.isFocusable = value
      inputEditText.isFocusableInTouchMode = value
      field = value
    }

  var text: CharSequence
    set(value) = inputEditText.setText(value)
    get() = inputEditText.text.toString()

  var description: CharSequence
    set(value) = inputEditText.setText(value)
    get() = inputEditText.text.toString()

  // Error text is shown by the TextInputLayout; init enables error display at construction.
  var error: CharSequence?
    set(value) {
      inputLayout.error = value
    }
    get() = inputLayout.error

  var valuePolulator: ((VirtualMeeting) -> CharSequence)? = null

  fun setErrorEnabled(enabled: Boolean) {
    inputLayout.isErrorEnabled = enabled
  }

  fun setHintEnabled(enabled: Boolean) {
    inputLayout.isHintEnabled = enabled
  }

  var showDivider: Boolean
    get() = dividerView.visibility == View.VISIBLE
    set(value) {
      // INVISIBLE keeps the divider's space in the layout, so toggling it does not change the cell
      // height.
      dividerView.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

  init {
    // inputLayout and inputEditText must be assigned before the attribute handling below, because
    // the contentType setter writes the hint on inputEditText.
    val lV: TextInputLayout = TextInputLayout(context)
        .apply { layoutParams = buildFrameParams(context) }
    this.inputLayout = lV

    val eT: TextInputEditText = buildInputEditText(context)
    inputLayout.addView(eT)
    inputEditText = eT

    // Inflating with this as parent but without attaching lets the XML layout params resolve for a
    // LinearLayout; the view is added explicitly afterwards.
    dividerView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.include_divider, this, false)

    orientation = VERTICAL
    layoutParams = buildLayoutParams(context)

    addView(lV)
    addView(dividerView)

    val a = context.theme.obtainStyledAttributes(attrs, R.styleable.EditCellTextInputLinearLayout, defStyleAttr, defStyleRes)

    // -1 means the attribute was not given. Otherwise the integer is used as an index into
    // ContentType.values(): with three values, 5 gives null, so contentType stays null.
    val contentTypeAttr = a.getInt(R.styleable.EditCellTextInputLinearLayout_contentType, -1)
    if (contentTypeAttr != -1) {
      contentType = ContentType.values().getOrNull(contentTypeAttr)
    }

    // The TypedArray must be recycled once the attributes are read.
    a.recycle()

    setErrorEnabled(true)
    setHintEnabled(true)

  }

}
