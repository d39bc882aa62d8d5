/*
 * Hosts the broadcast list fragment under a toolbar with an Up button, and turns the fragment's
 * selected groups into the launch of a broadcast screen. Subclasses choose the started activity
 * through broadcastActivityClass. onCreate must run before any menu action, because the broadcast
 * action reads the fragment reference it stores.
 */
package com.welsanor.messaging.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.welsanor.messaging.R
import com.welsanor.messaging.fragments.FrsipBroadcastListFragment
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.message.list.BroadcastMessageListAcitivity

import java.util.ArrayList

import unnamed.CollectionUtils

/**
 * Activity shows a list of frsip broadcast lists
 */
abstract class FrsipBroadcastListActivity : AppCompatActivity() {

    private lateinit var fragmentBroadcastList: FrsipBroadcastListFragment

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The title is cleared so the toolbar shows no text.
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fragment = supportFragmentManager.findFragmentById(R.id.fBroadcastList)
        // The fragment reference is kept so the broadcast action can read its selectedGroups
        // later.
        fragmentBroadcastList = fragment as FrsipBroadcastListFragment
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_broadcast_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed()
        } else if (item.itemId == R.id.action_broadcast) {
            val groups = ArrayList<String>()

            // The selected groups are copied, then only their ids are collected. For example, two
            // selected groups give a list of two ids.
            if (CollectionUtils.isNotEmpty(fragmentBroadcastList.selectedGroups)) {
                val selectedGroupsList = ArrayList<Group>()

                for (i in fragmentBroadcastList.selectedGroups.indices) {
                    val group = fragmentBroadcastList.selectedGroups[i]
                    selectedGroupsList.add(group)
                }

                for (group in selectedGroupsList) {
                    groups.add(group.id)
                }
            }

            // With nothing selected, the broadcast action does nothing: no screen opens and this
            // activity stays.
            if (groups.size > 0) {
                val intent = Intent(this@FrsipBroadcastListActivity,
                        broadcastActivityClass)

                intent.putStringArrayListExtra("broadcastGroups", groups)
                intent.putExtra("isBroadcasting", true)
                startActivity(intent)
                // Finishing removes this list screen, so Back from the broadcast screen does not
                // return here.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This is the activity started for broadcasting. It receives the group ids under
     * "broadcastGroups" and "isBroadcasting" set to true.
     */
    abstract val broadcastActivityClass : Class<out BroadcastMessageListAcitivity>
}
