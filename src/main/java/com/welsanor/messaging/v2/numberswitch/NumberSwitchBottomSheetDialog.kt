/*
 * Bottom sheet that lists every number of a Room and hands the chosen one back through the
 * Fragment Result API. The Room and a caller-chosen position travel in the arguments and are read
 * in onCreate. The list is built from Room.numbers in onCreateView, so onCreate must have run
 * first. Tapping a row goes through onNumberSelected, which posts a bundle under RESULT and closes
 * the sheet. The cancel view closes the sheet without posting anything.
 */
package com.welsanor.messaging.v2.numberswitch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.jetbrains.anko.sdk27.coroutines.onClick
import unnamed.Room
import unnamed.NumberModel
import unnamed.NumberSelectionListener

class NumberSwitchBottomSheetDialog() :
    BottomSheetDialogFragment(), NumberSelectionListener {
    companion object {
        /**
         * This is the request key of the result: a caller listening under it receives the bundle
         * built in onNumberSelected, whose entries use the keys below.
         */
        const val RESULT = "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.RESULT"
        const val SELECTED_EXTENSION_TYPE_KEY =
            "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_TYPE_KEY"
        const val SELECTED_EXTENSION_KEY =
            "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_KEY"
        const val POSITION_KEY =
            "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.POSITION_KEY"
        const val USER_KEY = "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.USER_KEY"
    }

    lateinit var imUser: Room
    /**
     * Stays -1 when no position is supplied. It is not used here except to be echoed back in the
     * result.
     */
    private var position: Int = -1

    /**
     * Fragments are recreated through the no-argument constructor. This constructor supplies the
     * user and the position that is sent back in the result through the arguments, which every
     * sheet, a recreated one too, reads in onCreate.
     */
    constructor(imUser: Room, position: Int = -1) : this() {
        arguments = Bundle().apply {
            putSerializable(USER_KEY, imUser)
            putInt(POSITION_KEY, position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the sheet was created without arguments, and the cast throws
        // if USER_KEY is absent.
        imUser = requireArguments().getSerializable(USER_KEY) as Room
        position = requireArguments().getInt(POSITION_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.bottom_sheet_number_choice_layout, container, false)
        val rvNumbers = rootView.findViewById<RecyclerView>(R.id.rvNumbers)
        val list: MutableList<NumberModel> = mutableListOf()
        // Builds one row per map key, in the map's iteration order. The key becomes the type and
        // its value the number, and a null value is shown as an empty number.
        imUser.numbers.keys.forEach { t ->
            val phoneNumber = imUser.numbers[t] ?: ""
            list.add(NumberModel(t, phoneNumber))
        }
        rvNumbers.layoutManager = LinearLayoutManager(requireContext())
        val adapter = NumberModelAdapter(requireContext(), list)
        adapter.setOnItemClickListener(this)
        rvNumbers.adapter = adapter
        val flCancel = rootView.findViewById<View>(R.id.flCancel)
        flCancel.onClick {
            dismiss()
        }
        return rootView
    }

    override fun onNumberSelected(title: String, number: String) {
        // Carries the row's type and number together with the position stored in onCreate, so the
        // caller gets back the same position it passed in.
        val bundle = Bundle().apply {
            putString(SELECTED_EXTENSION_TYPE_KEY, title)
            putString(SELECTED_EXTENSION_KEY, number)
            putInt(POSITION_KEY, position)
        }
        setFragmentResult(RESULT, bundle)
        dismiss()
    }
}
