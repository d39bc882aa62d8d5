package com.welsanor.blockage

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import welsanor.com.root.R
import com.welsanor.messaging.model.BlockItem
import com.welsanor.messaging.model.BlockRepository
import org.linphone.RootApplication
import unnamed.BlockListAdapter
import unnamed.BlockManager

/**
 * Fragment used for the Block(ing) List.
 *
 */
class BlockListFragment: Fragment(), AdapterView.OnItemClickListener {

    private var blockList: ArrayList<BlockItem?> = ArrayList()
    lateinit var blockListView: ListView
    lateinit var blockListAdapter: BlockListAdapter

    /**
     * Setup UI and click handlers once the fragment's view has been created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The cast throws if the fragment has no view yet. This must run before updateBlockList(),
        // which reads the lateinit blockListView.
        blockListView = view?.findViewById<View>(R.id.chatsList) as ListView
        blockListView.onItemClickListener = this

        updateBlockList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_block_list, container, false)
        return view
    }

    /**
     * Handle click (tap) on block list item. A dialog will pop up requesting confirmation for
     * whether the block(ed) participant should be removed from the block list.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null item shows no dialog.
        val selectedBlockItem = blockListAdapter.getItem(position) ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setPositiveButton(R.string.unblock_button_title, UnblockClickListener(selectedBlockItem))
        builder.setNegativeButton(R.string.cancel, CancelClickListener)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Click listener for the "Unblock" button.
     */
    inner class UnblockClickListener(val blockItem: BlockItem): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // request unblock for the specified block item
            val appContext = requireContext().applicationContext
            BlockManager.unblock(requireContext(), blockItem, object: BlockManager.UnblockCallback {
                override fun onSuccess() {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    // Only the "*" entry is tied to a block-all preference. Removing it turns the
                    // matching switch off so the settings agree with the server list. Other
                    // entries and types touch no preference.
                    if (blockItem.jid == "*") {
                        if (blockItem.type == BlockItem.BlockType.IM) {
                            prefs.putBoolean(appContext.getString(R.string.pref_block_incoming_message), false)
                        } else if (blockItem.type == BlockItem.BlockType.Call) {
                            prefs.putBoolean(appContext.getString(R.string.pref_block_voice_and_video), false)
                        }
                        // apply() writes asynchronously, so the refresh below does not wait for
                        // the preference to be saved.
                        prefs.apply()
                    }
                    // The whole list is reloaded and given a new adapter, rather than removing
                    // just this item.
                    if (isAdded) refreshBlockList(this@BlockListFragment)
                }

                // The list is left as it was, so the entry still shows.
                override fun onFailure() {
                    if (!isAdded) return
                    val message = getString(R.string.unblock_failed_message)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Click listener for the "Cancel" button.
     */
    private object CancelClickListener: DialogInterface.OnClickListener {
        /**
         * AlertDialog buttons dismiss the dialog on their own, so cancelling needs no further
         * action.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // left intentionally empty
        }
    }

    /**
     * Reload the block list and attach a new adapter for it to the list view.
     */
    fun updateBlockList() {
        this.blockList = ArrayList(BlockRepository.getAll(requireContext()))
        // A new adapter is built each time, and blockList is replaced rather than changed in
        // place.
        blockListAdapter = BlockListAdapter(activity, blockList, this)
        this.blockListView.adapter = blockListAdapter
    }

    companion object {

        /**
         * Update (refresh) the block list
         */
        fun refreshBlockList(fragment: BlockListFragment) {
            fragment.updateBlockList()
        }
    }

    /**
     * Get the F[irst+]L[ast] name (display/full name) associated with a JID
     *
     * @param jid : The JID as a STRING whose F[irst+]L[ast] name is to be obtained.
     * @return : The F[irst+]L[ast] name associated with the JID
     */
    fun getFullName2(jid: String): String {
        // Throws if the fragment is detached or the application is not a RootApplication.
        val ctx = activity?.application as RootApplication
        return ctx.getContactName(jid)
    }
}
