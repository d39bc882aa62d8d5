/*
 * Resolves a number to call from either a URL deep link or explicit intent extras, then decides
 * how to place the call. If autostart is off or no number was found, it sends the user to the
 * subclass's splash screen. Otherwise it calls directly on tablets, defers to the main activity
 * when calls are not ready yet, or dials at once. URL calls are always audio; extras can request
 * video. The activity finishes in every branch.
 */
package com.welsanor.deep.link;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.call.CallManager;
import com.welsanor.call.maker.CallMaker;

import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;

import unnamed.AppSettings;
import unnamed.DeviceUtils;
import unnamed.Logger;

/**
 * Starts a call from a deep link or from an intent carrying a number to call
 */
public abstract class RootDeepLinkActivity extends AppCompatActivity {

  public abstract Class<? extends RootSplashActivity> getSplashActivityClass();

  public abstract Class<? extends org.linphone.RootMainActivity> getMainActivityClass();


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //retrieve data from deep link
    Uri data = getIntent().getData();
    String numberToCall = "";
    if (data != null) {
      // when making call from url
      String path = data.getPath();
      // Removes every slash, not just the leading one. For example "/1000" becomes "1000", and
      // "/10/00" also becomes "1000". A null path leaves the number empty.
      if (path != null) {
        //remove / eg. 1000
        numberToCall = path.replace("/", "");
        Logger.log("Deep link. number = %s", numberToCall);
      }
    } else if (getIntent().hasExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL")) {
      // when making call directly from activity
      numberToCall = getIntent().getStringExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL");
      // The name is only logged. It is not used when placing the call.
      String name = "";
      if (getIntent().hasExtra("com.welsanor.DeepLinkActivity.NAME")) {
        name = getIntent().getStringExtra("com.welsanor.DeepLinkActivity.NAME");
      }
      boolean isVideoCall = false;
      if (getIntent().hasExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL")) {
        isVideoCall = getIntent().getBooleanExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL", false);
      }
      Logger.log("From activity. number = %s, name = %s, isVideoCall = %s", numberToCall, name,
          isVideoCall);
    }


    // An empty number, such as a link with no path, always falls back to the splash activity, even
    // when autostart is enabled.
    if (!AppSettings.isAutostartEnabled(this) || numberToCall.isEmpty()) {
      startActivity(new Intent(this, getSplashActivityClass()));
      finish();
      return;
    }

    // On tablets the number goes to placeCall, and any video extra is ignored.
    if (DeviceUtils.isTablet(this)) {
      CallMaker.placeCall(this, numberToCall);
    } else if (!CallManager.isReadyForCalls()) {
      Intent intent = new Intent(this, getMainActivityClass());
      intent.putExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL", numberToCall);
      // The video flag is true only for extra-based launches that asked for video. Deep links
      // always pass false.
      intent.putExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL",
          data == null && getIntent().getBooleanExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL", false));
      startActivity(intent);
    } else {
      if (data != null) {
        //url
        CallMaker.callNumber(this, numberToCall);
      } else {
        //Activity
        boolean isVideoCall = false;
        //is video call else call some number
        if (getIntent().hasExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL")) {
          isVideoCall = getIntent().getBooleanExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL", false);
        }
        if (isVideoCall) {
          CallMaker.callVideoNumber(this, numberToCall);
        } else {
          CallMaker.callNumber(this, numberToCall);
        }
      }
    }
    // Reached after every call branch, so the activity never stays on screen.
    finish();
  }
}
