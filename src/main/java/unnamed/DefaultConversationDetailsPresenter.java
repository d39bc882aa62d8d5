/*
 * Supplies the placeholder drawable that ConversationDetailsPresenter hands to AvatarLoader on
 * each resume.
 */
package unnamed;

import com.welsanor.frsipMobile.R;

/**
 * The app's conversation details: the shared details under the app's contact picture.
 */
public class DefaultConversationDetailsPresenter extends ConversationDetailsPresenter {
    @Override
    public int getAvatarPlaceholder() {
        return R.drawable.uchat_incomingcall_avatar;
    }
}
