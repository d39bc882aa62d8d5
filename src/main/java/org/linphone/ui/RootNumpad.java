/*
 * Builds on DialpadView by overriding two of its hooks: createKey changes only the 1 key, and
 * onDigitPressed adds the tone after the base handling. The 1 key is wrapped in a FrameLayout that
 * also holds the voicemail badge, and showVoicemailCount and hideVoicemailCount drive that badge.
 * A long press on 1 dials the voicemail number through CallMaker, using the activity given by
 * setActivity.
 */
package org.linphone.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;
import com.welsanor.call.maker.CallMaker;

import unnamed.DialpadView;
import unnamed.NotificationCountHelper;

/**
 * The dialer's keypad: each key plays its touch tone (as the phone's setting asks), the 1 key
 * calls the voicemail on a long press and carries the count of new voicemails.
 */
public class RootNumpad extends DialpadView {

    private Activity activity;
    private TextView voicemailCount;

    public RootNumpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createKey(char digit) {
        View key = super.createKey(digit);
        if (digit != '1') {
            // Every key other than 1 is returned as the base class built it.
            return key;
        }
        // The long press is consumed only when callVoicemail placed a call; without an activity or
        // a number it returns false.
        key.setOnLongClickListener(view -> callVoicemail());
        // The frame lets the badge sit over the key's top-end corner; the frame, not the key, is
        // what the keypad lays out.
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(key, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The badge exists only once createKey has built the 1 key, so showVoicemailCount and
        // hideVoicemailCount must come after that.
        voicemailCount = new TextView(getContext());
        voicemailCount.setBackgroundResource(R.drawable.voicemail_count_badge);
        voicemailCount.setTextColor(0xFFFFFFFF);
        voicemailCount.setGravity(Gravity.CENTER);
        voicemailCount.setVisibility(View.GONE);
        frame.addView(voicemailCount, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return frame;
    }

    /**
     * The activity calls are placed from.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onDigitPressed(char digit) {
        super.onDigitPressed(digit);
        LinphoneManager manager = LinphoneManager.getInstance();
        if (manager != null) {
            // The tone is skipped while LinphoneManager has no instance; the content resolver is
            // handed over for reading the tone setting.
            manager.playDtmfTone(getContext().getContentResolver(), digit);
        }
    }

    private boolean callVoicemail() {
        String number = NotificationCountHelper.Companion.getVoicemailNumber();
        if (activity == null || number == null || number.isEmpty()) {
            return false;
        }
        CallMaker.callNumber(activity, number);
        return true;
    }

    public void showVoicemailCount(int count) {
        // Shows the number exactly as given, 0 included; hiding is left to hideVoicemailCount.
        voicemailCount.setText(String.valueOf(count));
        voicemailCount.setVisibility(View.VISIBLE);
    }

    public void hideVoicemailCount() {
        voicemailCount.setVisibility(View.GONE);
    }
}
