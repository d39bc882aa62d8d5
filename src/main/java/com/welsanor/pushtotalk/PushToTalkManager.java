package com.welsanor.pushtotalk;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.profile.Profile;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.Factory;

import unnamed.Logger;

/**
 * Talking in a push-to-talk group over the SIP engine. A group is reached at its number: while the
 * talk key is held the microphone is open on the call to the group (placed on the first press),
 * and when it is let go the call stays up with the microphone muted, so the group is still heard.
 * Calls from the group that were missed count as the group's unheard messages until the talk
 * screen shows them.
 */
public final class PushToTalkManager {

    private static final String CURRENT_GROUP_KEY = "pref_current_ptt_group";
    private static final String LAST_SEEN_KEY = "com.welsanor.pushtotalk.PushToTalkManager.LAST_SEEN";

    private final Context context;

    public PushToTalkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The group the user talks in, as the push-to-talk settings chose it; "" before one is chosen.
     */
    public String getCurrentGroup() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CURRENT_GROUP_KEY, "");
    }

    public void startTalking(String group) {
        if (group == null || group.isEmpty()) {
            return;
        }
        Call call = findGroupCall(group);
        if (call != null) {
            call.setMicrophoneMuted(false);
            return;
        }
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core == null) {
            Logger.info("No SIP engine: cannot talk in group %s", group);
            return;
        }
        Address address = Factory.instance().createAddress("sip:" + group + "@" + Profile.getDomain(context));
        try {
            CallManager.getInstance().inviteAddress(address, false);
        } catch (CoreException e) {
            Logger.error(e, "Push-to-talk call to %s failed", group);
        }
    }

    public void stopTalking(String group) {
        Call call = findGroupCall(group);
        if (call != null) {
            call.setMicrophoneMuted(true);
        }
    }

    /**
     * The calls from the group missed since the talk screen last showed them.
     */
    public int getUnheardCount(String group) {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core == null || group == null || group.isEmpty()) {
            return 0;
        }
        long lastSeen = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(Profile.getKeyPrefix(context) + LAST_SEEN_KEY, 0);
        int count = 0;
        for (CallLog log : core.getCallLogs()) {
            if (log.getDir() == Call.Dir.Incoming && log.getStatus() == Call.Status.Missed
                    && group.equals(log.getFromAddress().getUsername()) && log.getStartDate() > lastSeen) {
                count++;
            }
        }
        return count;
    }

    /**
     * The talk screen showed the group: its missed calls count as heard.
     */
    public void markHeard() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(Profile.getKeyPrefix(context) + LAST_SEEN_KEY, System.currentTimeMillis()).apply();
    }

    private Call findGroupCall(String group) {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core == null || group == null) {
            return null;
        }
        for (Call call : core.getCalls()) {
            if (group.equals(call.getRemoteAddress().getUsername())) {
                return call;
            }
        }
        return null;
    }
}
