/*
 * Builds the push action handler that handles incoming FCM messages for this app. Subclasses
 * provide the concrete service classes through the abstract getters. An anonymous PushConfig hands
 * those getters on to the handler. When the device supports push, alert and cancel events are
 * routed back to the overridable showAlert and cancelAlert hooks.
 */
package com.welsanor.fcm;

import android.app.Application;

import com.welsanor.frsiplibrary.fcm.FrsipFirebaseMessagingService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.json.JSONObject;
import org.linphone.RootJobService;
import org.linphone.RootService;

import unnamed.DeviceUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;
import unnamed.PushActionBase;
import unnamed.PushActionHandler;
import unnamed.PushConfig;
import unnamed.PushListener;

/**
 * Base class to receive messages from FCM
 */
public abstract class RootFirebaseMessagingService extends FrsipFirebaseMessagingService {

  @Override
  public PushActionBase createMessagingHelper() {
    Application application = getApplication();
    Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
    // Each getter calls the matching abstract method of the outer service, so the handler always
    // sees the subclass's current choice.
    PushConfig args = new PushConfig() {
      @Override
      public boolean isEnabled() {
        // Always reports false, whatever the subclass provides.
        return false;
      }

      @Override
      public Class<? extends RootJobService> getRootJobServiceClass() {
        return RootFirebaseMessagingService.this.getRootJobServiceClass();
      }

      @Override
      public Class<? extends PushToTalkService> getPushToTalkServiceClass() {
        return RootFirebaseMessagingService.this.getPushToTalkServiceClass();
      }

      @Override
      public Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass() {
        return RootFirebaseMessagingService.this.getMessagingJobServiceClass();
      }

      @Override
      public Class<? extends RootService> getRootServiceClass() {
        return RootFirebaseMessagingService.this.getRootServiceClass();
      }

      @Override
      public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return RootFirebaseMessagingService.this.getMessagingServiceClass();
      }
    };
    PushActionHandler pushHelper = new PushActionHandler(this, application, args);
    // Without push support no listener is set, so showAlert and cancelAlert are never reached from
    // this handler.
    if (DeviceUtils.hasPushSupport()) {
      pushHelper.setPushListener(new PushListener() {
        @Override
        public void onAlert(JSONObject jsonObject) {
          Intrinsics.checkNotNullParameter(jsonObject, "jsonObj");
          showAlert(jsonObject);
        }

        @Override
        public void onCancelAlert(JSONObject jsonObject) {
          Intrinsics.checkNotNullParameter(jsonObject, "jsonObj");
          cancelAlert(jsonObject);
        }
      });
    }
    // The handler is returned whether or not a listener was attached.
    return pushHelper;
  }

  public abstract Class<? extends RootService> getRootServiceClass();

  public abstract Class<? extends FrsipMessagingService> getMessagingServiceClass();

  public abstract Class<? extends PushToTalkService> getPushToTalkServiceClass();

  public abstract Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass();

  public abstract Class<? extends RootJobService> getRootJobServiceClass();

  /**
   * Default hooks only log. Subclasses override them to show or remove an alert from the pushed
   * JSON.
   */
  public void showAlert(JSONObject jsonObj) {
    Intrinsics.checkNotNullParameter(jsonObj, "jsonObj");
    Logger.log("RootFirebaseMessagingService -> showAlert");
  }

  public void cancelAlert(JSONObject jsonObj) {
    Intrinsics.checkNotNullParameter(jsonObj, "jsonObj");
    Logger.log("RootFirebaseMessagingService -> cancelAlert");
  }
}
