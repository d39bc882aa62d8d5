/*
 * Gives the library's create-conversation screen the app's dark primary color for its status bar.
 */
package com.welsanor.frsipmobile.messaging.single;

import com.welsanor.messaging.activities.FrsipCreateConversationActivity;
import com.welsanor.frsipMobile.R;

public class CreateConversationActivity extends FrsipCreateConversationActivity {
    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}
