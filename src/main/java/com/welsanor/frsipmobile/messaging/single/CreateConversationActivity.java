package com.welsanor.frsipmobile.messaging.single;

import com.welsanor.chat.activities.RootCreateConversationActivity;
import com.welsanor.frsipMobile.R;

/**
 * Only sets the status bar colour for the library create-conversation screen.
 */
public class CreateConversationActivity extends RootCreateConversationActivity {
    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}
