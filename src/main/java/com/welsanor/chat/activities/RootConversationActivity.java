/*
 * Base chat window that subclasses complete by naming their group-detail and chat-window classes.
 * onCreate caches the application object, and onPause and onResume use it to refresh the
 * application's foreground state, so those hooks depend on onCreate having run. The isMuc flag and
 * the IM-call setting help decide whether the call button is shown and which kind of call is
 * placed.
 */
package com.welsanor.chat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.welsanor.messaging.activities.FrsipChatWindowActivity;
import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.application.MessagingApplication;

import welsanor.com.root.R;

import org.linphone.RootApplication;

import unnamed.AppConfig;
import unnamed.CallHelper;
import unnamed.MucUtils;
import unnamed.AppSettings;
import unnamed.DeviceUtils;

public abstract class RootConversationActivity extends FrsipChatWindowActivity {

    public RootApplication rootApplication;

    @Override
    public int getMessageListBackground() {
        return R.drawable.dark_press_effect_with_conversation_bg;
    }

    @Override
    public Class<? extends FrsipGroupDetailPageActivity> getGroupDetailActivity() {
        // Routed through the subclass hook so each concrete conversation screen pairs with its own
        // details class.
        return getGroupDetailsClass();
    }

    public abstract Class<? extends RootGroupConversationDetailsActivity> getGroupDetailsClass();

    @Override
    public Class<? extends Activity> getContactDetailActivity() {
        return getChatWindowClass();
    }

    public abstract Class<? extends Activity> getChatWindowClass();

    @Override
    public boolean isReadFeatureAvailable() {
        // Read state is offered only when the server version recorded at the last login is 4.4 or
        // later.
        return AppSettings.isVersionAtLeast(AppSettings.getLastLoginServerVersion(this), "4.4");
    }

    @Override
    public boolean shouldEnlargeMessageTime() {
        return AppConfig.shouldScaleTimeText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootApplication = (RootApplication) getApplication();

        //update main UI color
        AppSettings.setStatusBarColor(this, getStatusBarColor() == 0 ? android.R.color.black : getStatusBarColor());

    }

    @Override
    public void onPause() {
        super.onPause();
        rootApplication.updateForegroundState();
    }

    @Override
    public void onResume() {
        super.onResume();
        rootApplication.updateForegroundState();
    }

    @Override
    public void setupCallButton(View callButton) {
        // The call button is hidden for group chats without MUC call support, and whenever
        // serverName is non-empty.
        callButton.setVisibility((!DeviceUtils.isImCallEnabled() && isMuc) ||!serverName.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCallClicked(View v, boolean isVideo) {
        String call_to = otherId;

        //if muc call, use MUC id.
        if (isMuc && DeviceUtils.isImCallEnabled()) {
            call_to = MucUtils.getMucCallId(otherId);
            CallHelper.makeAudioCall(this, call_to, mucRoom.serverName);
        } else {
            String otherServerName = ((MessagingApplication) getApplication()).getServerName(otherId);
            if (isVideo)
                CallHelper.makeVideoCall(this, call_to, otherServerName);
            else
                CallHelper.makeAudioCall(this, call_to, otherServerName);
        }
    }

}
