package com.welsanor.chat.services;

import com.welsanor.messaging.services.FrsipMessagingJobService;

/**
 * The library's messaging job service: starts the messaging service the app names when the system
 * runs the job.
 */
public abstract class RootMessagingJobService extends FrsipMessagingJobService {
}
