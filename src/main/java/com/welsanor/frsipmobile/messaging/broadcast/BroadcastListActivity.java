/*
 * Configures the library's broadcast list screen to use the library's own
 * BroadcastMessageListAcitivity class, not an app subclass, as its broadcast activity.
 */
package com.welsanor.frsipmobile.messaging.broadcast;

import com.welsanor.messaging.activities.FrsipBroadcastListActivity;
import com.welsanor.messaging.v2.message.list.BroadcastMessageListAcitivity;

public final class BroadcastListActivity extends FrsipBroadcastListActivity {
    @Override
    public Class<? extends BroadcastMessageListAcitivity>
        getBroadcastActivityClass() {
        return BroadcastMessageListAcitivity.class;
    }
}
