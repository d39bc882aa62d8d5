/*
 * An avatar-aware CallPresenter. The constructor hands every argument unchanged to the superclass,
 * and loadAvatar sends its arguments straight to AvatarLoader.load, so all avatar fetching and
 * online-indicator drawing for the call view is done there.
 */
package com.welsanor.call;

import android.content.Context;
import android.widget.ImageView;

import com.welsanor.call.service.FrsipCallService;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.AvatarLoader;

public final class AvatarCallView extends CallPresenter {
  /**
   * <p>Constructs the AvatarCallView.</p>
   *
   * @param context the context
   * @param view the calling view
   */
  public AvatarCallView(
      final Context context,
      final CallView view,
      final Core linphoneCore,
      final Call call,
      final boolean close,
      final boolean listener,
      final FrsipCallService callViewListener,
      CallViewListener mCallViewListener) {
    super(context, view, linphoneCore, call, close, listener, callViewListener, mCallViewListener);
  }

  @Override
  public void loadAvatar(Context context, ImageView imageView, String user, int type, boolean onlineIndicator) {
    // Arguments pass through in the same order, including the type code and the online-indicator
    // flag.
    AvatarLoader.load(context, imageView, user, type, onlineIndicator);
  }
}
