package com.welsanor.pushtotalk.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.linphone.RootApplication
import org.linphone.RootMainActivity
import welsanor.com.root.R

/**
 * The push-to-talk screen: the user's group and a button to hold while talking in it. Showing it
 * counts the group's missed messages as heard.
 */
class TalkFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_talk, container, false)

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val application = requireActivity().application as RootApplication
        val group = application.getCurrentPttGroup()
        view.findViewById<TextView>(R.id.tvPttGroup).text =
            if (group.isEmpty()) getString(R.string.no_ptt_group) else group
        val talkButton = view.findViewById<Button>(R.id.btnTalk)
        talkButton.isEnabled = group.isNotEmpty() && application.getPushToTalkManager() != null
        talkButton.setOnTouchListener { button, event ->
            val manager = application.getPushToTalkManager() ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    button.isPressed = true
                    manager.startTalking(group)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    button.isPressed = false
                    manager.stopTalking(group)
                }
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        (requireActivity().application as RootApplication).getPushToTalkManager()?.markHeard()
        (activity as? RootMainActivity)?.updatePttUnreadBadge()
    }
}
