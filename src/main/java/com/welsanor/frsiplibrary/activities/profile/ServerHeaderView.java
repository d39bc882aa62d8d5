/*
 * Styled text header that shows a server name above profile rows. It spans the list's width, uses
 * a tinted background and fixed dp padding, and shows one line of small text.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsListView;

import androidx.appcompat.widget.AppCompatTextView;

import unnamed.AppSettings;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ViewTintUtils;

/** View to host the server name in the account list. */
public final class ServerHeaderView extends AppCompatTextView {
  public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

  public final int horizontalPadding;
  public final int verticalPadding;

  /**
   * Header HolderView of the Server
   *
   * @param context context
   */
  public ServerHeaderView(Context context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");

    // Converted to pixels for this context: 10dp above and below, 25dp on the left.
    this.verticalPadding = AppSettings.dpToPixels(context, 10);
    this.horizontalPadding = AppSettings.dpToPixels(context, 25);

    setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    ViewTintUtils.setBackgroundTint(this, Color.parseColor("#e0e0e0"));

    // The right padding is 0, so only the left side is indented.
    setPadding(this.horizontalPadding, this.verticalPadding, 0, this.verticalPadding);
    setMaxLines(1);
    // setTextSize(float) uses sp units, so this is 13sp.
    setTextSize(13.f);
  }

  public static final class Companion {

    public Companion() {}

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}
