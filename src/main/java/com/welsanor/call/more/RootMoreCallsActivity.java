/*
 * Gives the more-calls list its concrete adapter: createAdapter passes every argument straight to
 * an anonymous MoreCallsAdapter, so the adapter shares FrsipMoreCallsActivity's calls list. The
 * only behaviour added is loadAvatar.
 */
package com.welsanor.call.more;

import android.content.Context;
import android.widget.ImageView;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.Core;

import java.util.List;

import unnamed.AvatarLoader;
import unnamed.MoreCallsAdapter;
import unnamed.MoreCallsController;

/**
 * The more-calls list with the avatars of the app's directory.
 */
public abstract class RootMoreCallsActivity extends FrsipMoreCallsActivity {

    @Override
    public MoreCallsAdapter createAdapter(FrsipApplication application, List<Call> calls, Core core, Call activeCall,
                                          MoreCallsController.CallListener listener) {
        return new MoreCallsAdapter(application, calls, core, activeCall, listener) {
            @Override
            public void loadAvatar(Context context, ImageView avatarImage, String avatarUrl, int placeholder, boolean isMe) {
                // Every avatar, including the user's own when isMe is true, goes through
                // AvatarLoader with the adapter's placeholder.
                AvatarLoader.load(context, avatarImage, avatarUrl, placeholder, isMe);
            }
        };
    }
}
