/*
 * Fills in the app-specific choices that RootConversationActivity asks for through overrides: the
 * file-provider authority, the conversation list adapter, the activity classes for sharing, single
 * chats and group details, and colour resource IDs. Each override returns a fixed value or a new
 * object and keeps no state.
 */
package com.welsanor.frsipmobile.messaging;

import android.app.Activity;
import android.content.Context;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootGroupConversationDetailsActivity;
import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.messaging.group.GroupConversationDetailsActivity;
import com.welsanor.frsipmobile.messaging.single.ConversationDetailsActivity;
import com.welsanor.frsipmobile.provider.FrsipMobileFileProvider;
import com.welsanor.frsipmobile.share.to.ShareToActivity;
import com.welsanor.messaging.activities.FrsipShareToActivity;
import com.welsanor.messaging.shortcuts.FrsipEditReplyMessageActivity;

import java.util.List;

import unnamed.CallInitiator;
import unnamed.MobileConversationAdapter;
import unnamed.ConversationAdapter;
import unnamed.ImDataAccessor;

public class ConversationActivity extends RootConversationActivity {

    @Override
    public String getFileProviderAuthority() {
        // The authority comes from the provider class's package instead of a literal, so here it
        // is com.welsanor.frsipmobile.provider, and moving FrsipMobileFileProvider to another
        // package changes it.
        return FrsipMobileFileProvider.class.getPackage().getName();
    }

    @Override
    public ConversationAdapter createAdapter(Context context, List<ImDataAccessor> imDataAccessors,
                                String themeColorString, ConversationAdapter.OnItemClickListener itemClickListener,
                                CallInitiator callInitiator, ConversationAdapter.OnItemLongClickListener conversationLongClickListener) {
        // All six arguments go unchanged, in the same order, to the mobile adapter subclass.
        return new MobileConversationAdapter(context, imDataAccessors, themeColorString, itemClickListener, callInitiator, conversationLongClickListener);
    }

    @Override
    public Class<? extends FrsipShareToActivity> getShareToActivity() {
        return ShareToActivity.class;
    }

    @Override
    public Class<? extends Activity> getChatWindowClass() {
        // The same details class is returned by GroupConversationDetailsActivity.getDetailsClass.
        return ConversationDetailsActivity.class;
    }

    @Override
    public Class<? extends RootGroupConversationDetailsActivity> getGroupDetailsClass() {
        return GroupConversationDetailsActivity.class;
    }

    @Override
    public Class<? extends FrsipEditReplyMessageActivity> getEditReplyMessageActivity() {
        // No edit-reply activity class is supplied here; the value is null.
        return null;
    }

    /**
     * These are colour resource IDs, not colour values: header and theme share colorPrimary, while
     * the status bar uses colorPrimaryDark.
     */
    @Override
    public int getHeaderColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getThemeColor() {
        return R.color.colorPrimary;
    }
}
