/*
 * Connects the notification web-socket adapter to this app by giving it a config built from this
 * service and its application, then logs the registration.
 */
package com.welsanor.frsipmobile.services;

import android.app.Application;

import com.welsanor.frsiplibrary.push.FrsipNotificationService;

import unnamed.FrsipServiceConfig;
import unnamed.Logger;
import unnamed.NotificationWebSocketAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class WelsanorNotificationService extends FrsipNotificationService {
    @Override
    public void registerWebSocketAdapter(NotificationWebSocketAdapter webSocketAdapter) {
        // A null adapter is skipped without error, but the log line below is still written.
        if (webSocketAdapter != null) {
            Application application = getApplication();
            // Throws before any config is set if getApplication returns null.
            Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
            webSocketAdapter.setConfig(new FrsipServiceConfig(this, application));
        }
        Logger.log("registerNotificationWebSocketAdapter");
    }
}
