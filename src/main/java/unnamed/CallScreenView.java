/*
 * The contract through which the presenter drives the incoming-call screen. setPresenter links the
 * two. The other calls come in show and hide pairs for the caller's name, the label, the ringing
 * page and the hold layout, plus the decline reasons and the answered state.
 */
package unnamed;

import android.webkit.WebViewClient;

/**
 * The incoming-call screen as its presenter (CallPresenter) drives it.
 */
public interface CallScreenView {

    void setPresenter(CallPresenter presenter);

    void setRemoteName(String name);

    void clearRemoteName();

    /**
     * A label over the caller's name, such as an emergency call.
     */
    void showCallLabel(String label);

    void hideCallLabel();

    /**
     * The page the caller's PBX sent to show while ringing.
     */
    void showWebPage(String url, WebViewClient client);

    void hideWebPage();

    void showHoldLayout();

    void hideHoldLayout();

    /**
     * Let the user choose why the call is declined.
     */
    void showDeclineReasons();

    /**
     * The call is answered.
     */
    void showConnected();
}
