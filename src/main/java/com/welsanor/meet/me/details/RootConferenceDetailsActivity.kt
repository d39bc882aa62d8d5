/*
 * Base for the app's conference detail screens. It tints the status bar and opens the
 * application's main activity to pick an invitee. The number that activity returns is passed to
 * the inherited invite flow. Dialing hands the conference string to CallMaker with an empty name.
 */
package com.welsanor.meet.me.details

import android.content.Intent
import android.os.Bundle
import com.welsanor.call.maker.CallMaker
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity
import unnamed.AppSettings
import unnamed.IntentExtras

abstract class RootConferenceDetailsActivity : FrsipConferenceDetailsActivity() {

    abstract fun getStatusBarColor(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A zero from getStatusBarColor counts as unset and falls back to black; otherwise the
        // getter is called a second time for the value.
        AppSettings.setStatusBarColor(
            this,
            if (getStatusBarColor() != 0)
                getStatusBarColor()
            else
                android.R.color.black
        )
    }

    override fun openInviteScreen() {
        val intent = Intent(
            this,
            (application as FrsipApplication).mainActivityClass
        )
        intent.putExtra(IntentExtras.getTitleKey(), "Invite participant")
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode
            && resultCode == IntentExtras.getResultOk()
        ) {
            // Null data or a missing extra gives an empty number, which is still passed on to
            // inviteParticipant.
            val number = data?.getStringExtra(IntentExtras.getNumberKey()) ?: ""
            inviteParticipant(number)
        }
    }

    override fun dialConference(conferenceNum: String) {
        CallMaker.callNumberWithName(this, conferenceNum, "")
    }

}
