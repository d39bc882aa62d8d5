/*
 * Configures the library's conversation details screen. It creates a new
 * DefaultConversationDetailsPresenter on each createConversationDetailsPresenter call and colors
 * the status bar with colorPrimaryDark.
 */
package com.welsanor.frsipmobile.messaging.single;

import com.welsanor.chat.activities.RootConversationDetailsActivity;
import com.welsanor.frsipMobile.R;

import unnamed.ConversationDetailsPresenter;
import unnamed.DefaultConversationDetailsPresenter;

public class ConversationDetailsActivity extends RootConversationDetailsActivity {
    @Override
    public ConversationDetailsPresenter createConversationDetailsPresenter() {
        return new DefaultConversationDetailsPresenter();
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}
