package com.welsanor.virtualmeeting.ui.edit.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.CallType
import com.welsanor.virtualmeeting.ui.components.UserSelectedSpinner

import unnamed.CallToData
import unnamed.IndexFilter
import unnamed.Logger
import unnamed.ValueHolder
import androidx.collection.ArrayMap

/**
 * A spinner based cell view that show a list of items that are callable.
 * <br></br><br></br>
 * Initially, the data is set to null.
 * <br></br><br></br>
 * use [.setCallTos] to set all the data that to be shown in the spinner for any calls;
 * use [.getCurrentCallTo] to get current selected item.
 * <br></br><br></br>
 * use [.setInitialCallTo] to set which item should be selected.
 * If the data is not yet loaded, the callTo will be prepared and will be selected when the data is loaded.
 * <br></br><br></br>
 * After user selected one item, the [OnCallToSetListener] will be notified.
 */
class EditCallTo(
        context: Context,
        attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

  companion object {

    private val defaultCallTypes =
            listOf(CallType.MY_EXTENSION, CallType.AUDIO_CONFERENCE, CallType.VIDEO_CONFERENCE, CallType.SFBGatewayVMR)

  }

  private lateinit var typeSpinner: UserSelectedSpinner
  private lateinit var valueSpinner: UserSelectedSpinner
  private var pendingCallTo: CallToData? = null

  var onCallToSetListener: OnCallToSetListener? = null

  /**
   * the currently selected item, null if none
   */
  val currentCallTo: CallToData?
    get() = callToSelection.current()

  /**
   * The type order is rebuilt on every change. Default types the data supports come first in their
   * listed order, then the other supported types. For example, keys {VIDEO_CONFERENCE, X} give
   * [VIDEO_CONFERENCE, X].
   */
  private var callToMap: ArrayMap<CallType, List<CallToData>>? = null
    set(newData) {
      field = newData
      typeItems.clear()
      run {
        if (newData == null || newData.isEmpty()) {
          return@run // no call tos for the user
        }
        val supportedTypes = newData.keys

        // mutableSetOf keeps insertion order and ignores duplicates, so adding all keys afterwards
        // appends only the types not already listed.
        val preferencedItems = defaultCallTypes.filterTo(mutableSetOf()) { supportedTypes.contains(it) }
        preferencedItems += supportedTypes

        preferencedItems.filterTo(typeItems) { !typeItems.contains(it) }
      }

      // A pending item that already has a value is used as is. Otherwise it is looked up in the
      // new data by label and type.
      val preSelectedCallTo = pendingCallTo?.run {
        when {
          value() != null -> this
          newData == null -> null
          else -> newData[callType()]
              ?.firstOrNull { it.label() == label() && it.callType() == callType() }
        }
      }

      // With nothing pending, each spinner falls back to its first entry if it has one.
      if (preSelectedCallTo == null) {
        typeAdapter.notifyDataSetChanged()
        if (typeAdapter.count > 0) {
          typeSpinner.setSelection(0, false)
        }
        valueAdapter.notifyDataSetChanged()
        if (valueAdapter.count > 0) {
          valueSpinner.setSelection(0, false)
        }
      } else {
        typeAdapter.notifyDataSetChanged()
        valueAdapter.notifyDataSetChanged()

        // callToMap is already assigned, so this applies the selection now. Clearing pendingCallTo
        // afterwards stops it from being applied again on the next data set.
        setInitialCallTo(preSelectedCallTo)
        pendingCallTo = null
      }
    }

  private val typeItems = mutableListOf<CallType>()
  /**
   * The holders form a chain of type, then values, then callTo. Resetting one level resets every
   * level below it and refreshes its adapter.
   */
  private val typeSelection: ValueHolder<CallType> = ValueHolder(
      provider = { typeItems.getOrNull(typeSpinner.selectedItemPosition) },
      reset = {
        valuesSelection.reset()
        typeAdapter.notifyDataSetChanged()
      })
  private val valuesSelection: ValueHolder<List<CallToData>> = ValueHolder(
      provider = { typeSelection.get()?.let { callToMap?.get(it) } },
      reset = {
        callToSelection.reset()
        valueAdapter.notifyDataSetChanged()
      })
  private val callToSelection: ValueHolder<CallToData> = ValueHolder(
      provider = { valuesSelection.get()
          ?.getOrNull(valueSpinner.selectedItemPosition) },
      reset = {})

  private val typeAdapter = TypeAdapter()
  private val valueAdapter = ValueAdapter()

  private val itemSelectedListener: UserSelectedSpinner.OnUserSelectedListener =
      object : UserSelectedSpinner.OnUserSelectedListener {

        override fun onUserItemSelected(parent: AdapterView<*>?, view: View?, byUser: Boolean, position: Int, id: Long) {
          super.onUserItemSelected(parent, view, byUser, position, id)
          when (parent) {
            typeSpinner -> {
              typeSelection.reset()
              valueSpinner.visibility =
                      if (typeSelection.get() == CallType.MY_EXTENSION) View.GONE else View.VISIBLE
              valueAdapter.notifyDataSetChanged()
            }
            valueSpinner -> {
              callToSelection.reset()
            }
          }

          // Programmatic selections, such as those from setInitialCallTo, are only logged, so the
          // listener hears user choices only.
          if (byUser) {
            onCallToSetListener?.onCallToSet(currentCallTo)
          } else {
            Logger.debug("mOnItemSelectedListener from view: ${view?.javaClass?.simpleName} adapter:${parent?.adapter} ignored due to not byUser")
          }
        }
      }

  init {
    View.inflate(context, R.layout.view_spinnercell_callto, this)

    typeSpinner = findViewById(R.id.spinType)
    valueSpinner = findViewById(R.id.spinValue)

    typeSpinner.adapter = typeAdapter
    valueSpinner.adapter = valueAdapter
    orientation = HORIZONTAL

    typeSpinner.onItemSelectedListener = itemSelectedListener
    valueSpinner.onItemSelectedListener = itemSelectedListener

  }

  /**
   * set all data (any types) that the user can call
   * @param callTos the data, null if none
   */
  @Synchronized
  fun setCallTos(callTos: ArrayMap<CallType, List<CallToData>>?) {
    this.callToMap = callTos
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    typeSpinner.isEnabled = enabled
    valueSpinner.isEnabled = enabled
  }

  /**
   * set current item that should be selected.
   * @param callTo type and label of the call to item should match one of call to items in the spinner, otherwise nothing will be selected.
   * also if call data is not yet set, it will be hold and applied later when data is ready
   */
  fun setInitialCallTo(callTo: CallToData) {
    val data = callToMap
    if (data == null) {
      pendingCallTo = callTo
      return
    }

    // -1 from indexOf means the type is not in the spinner and becomes null here.
    val typeIndex = IndexFilter.filter(typeItems.indexOf(callTo.callType())) { it != -1 }

    if (typeIndex == null) {
      Logger.warning("unable to find typeIndex for callTo type: ${callTo.callType()} in ${typeItems.joinToString { it.name }}")
      return
    }

    val valueIndex = IndexFilter.filter(data.getValue(callTo.callType())
        ?.indexOf(callTo)) { it != -1 }

    if (valueIndex == null) {
      Logger.warning("unable to find valueIndex for callTo type: $callTo in ${data[callTo.callType()]?.joinToString { it.label() }}")
      return
    }

    // The type is selected and its holder reset before the value index is applied, so the value
    // adapter already lists that type's items.
    typeSpinner.setSelection(typeIndex, false)
    typeSelection.reset()
    valueSpinner.setSelection(valueIndex, false)
  }

  private fun inflateDropdownItem(convertView: View?): TextView {
    return View.inflate(context, R.layout.virtualmeeting_spinner_dropdown_item, null) as TextView
  }

  interface OnCallToSetListener {
    /**
     * notify the item selected in the spinner has been set by the user
     */
    fun onCallToSet(callTo: CallToData?)
  }

inner class TypeAdapter : BaseAdapter() {

    override fun getCount(): Int {
      return typeItems.size
    }

    override fun getItem(position: Int): CallType {
      return typeItems.getOrNull(position)
          ?: throw IndexOutOfBoundsException("unable to getItem at:$position, totalSize:${typeItems.size}")
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      return inflateDropdownItem(convertView).also { it.text = getItem(position).getTypeDisplayName(context) }
    }
  }

  inner class ValueAdapter : BaseAdapter() {

    /**
     * The count is 0 when no type is selected or the map has no list for it.
     */
    override fun getCount(): Int {
      return valuesSelection.get()
          ?.size ?: 0
    }

    override fun getItem(position: Int): CallToData {
      return valuesSelection.get()
          ?.getOrNull(position)
          ?: throw IndexOutOfBoundsException("unable to getItem at:$position, totalSize:${valuesSelection.get()?.size}")
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      return inflateDropdownItem(convertView).also { it.text = getItem(position).value() }
    }
  }
}
