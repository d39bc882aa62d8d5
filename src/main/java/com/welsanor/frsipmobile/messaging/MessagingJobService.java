/*
 * Tells the library's messaging job service to use this app's MessagingService as its service
 * class.
 */
package com.welsanor.frsipmobile.messaging;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

public final class MessagingJobService extends RootMessagingJobService {
    @Override
    public Class<? extends FrsipMessagingService> getServiceClass() {
        return MessagingService.class;
    }
}
