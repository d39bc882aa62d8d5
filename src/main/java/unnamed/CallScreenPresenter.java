/*
 * The contract the incoming-call screen calls into. It runs start when the screen is shown, then
 * answers, declines with a reason, toggles the hold layout or loads the caller's photo into the
 * given image view.
 */
package unnamed;

import android.widget.ImageView;

/**
 * What the incoming-call screen asks of its presenter.
 */
public interface CallScreenPresenter {

    /**
     * The screen is shown: ringing page, caller information, labels.
     */
    void start();

    /**
     * Answer: the ringing stops and the screen turns to the call.
     */
    void acceptCall();

    /**
     * Answer the caller with a reason header (the reason chosen to decline), then hang up.
     */
    void acceptWithHeader(String headerValue);

    /**
     * Show or leave the hold layout over the ringing page.
     */
    void toggleHold();

    void loadCallerPhoto(ImageView imageHolder);
}
