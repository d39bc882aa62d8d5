/*
 * Shows each NumberModel as a row whose text is the formatted type followed by the number, and
 * reports a tapped row's type and number to a single NumberSelectionListener. Rows whose type is
 * "IM" are also given their own text appearance. setOnItemClickListener has to be called before
 * any row can be tapped.
 */
package com.welsanor.messaging.v2.numberswitch

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import org.jetbrains.anko.sdk27.coroutines.onClick
import unnamed.NumberModel
import unnamed.NumberSelectionListener
import unnamed.NumberTypeFormatter
import unnamed.NumberViewHolder

class NumberModelAdapter(
    private val context: Context,
    private val numberList: List<NumberModel>
) :
    RecyclerView.Adapter<NumberViewHolder>() {
    /**
     * lateinit: a tap before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemClickListener: NumberSelectionListener

    private val inflater: LayoutInflater = LayoutInflater.from(context)


    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        val numberModel = numberList.get(position)

        // The match is exact and case-sensitive, and only rows typed "IM" have a style applied
        // here.
        if(numberModel.type == "IM") {
            TextViewCompat.setTextAppearance(holder.numberText, R.style.NumberSwitchBottomSheetIMNumber)
        }
        holder.numberText.text = context.getString(
            R.string.phone_number_holder_contact_list,
            NumberTypeFormatter.format(numberModel.type),
            numberModel.number
        )
        // The handler reads the list again when the tap happens, using the position passed to this
        // bind, and reports that entry's type and number.
        holder.container.onClick {
            onItemClickListener.onNumberSelected(
                numberList[position].type,
                numberList[position].number
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            NumberViewHolder {
        val view = inflater.inflate(
            R.layout.list_view_number_adapter, parent, false
        )
        return NumberViewHolder(view)
    }

    fun setOnItemClickListener(listener: NumberSelectionListener) {
        onItemClickListener = listener
    }

    override fun getItemCount() = numberList.size
}
