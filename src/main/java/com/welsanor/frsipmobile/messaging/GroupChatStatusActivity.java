/*
 * Colors the library's group chat status screen, using colorPrimary for the toolbar and the darker
 * colorPrimaryDark for the status bar.
 */
package com.welsanor.frsipmobile.messaging;

import com.welsanor.messaging.activities.FrsipGroupChatStatusActivity;
import com.welsanor.frsipMobile.R;

public final class GroupChatStatusActivity extends FrsipGroupChatStatusActivity {
    @Override
    public int getToolbarColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}
