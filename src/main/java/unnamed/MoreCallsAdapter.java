/*
 * Binds a list of calls to cards in a RecyclerView, one card per call. onBindViewHolder fills the
 * title, subtitle, hold icon, status timer and avatar. It then runs the update methods that pick
 * the visible option row, enable or disable transfer and merge, and highlight the card. Only the
 * call in activeCall gets the raised pale green card and drives the merge rule, so a change to it
 * shows only after a rebind. Clicks leave the adapter as positions through listener.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallManager;
import com.welsanor.call.R;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.Collections;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

public abstract class MoreCallsAdapter extends RecyclerView.Adapter<MoreCallsAdapter.MoreCallsViewHolder> {

    /**
     * Used as the Context for inflation, strings, colors, settings and contact lookups.
     */
    public FrsipApplication app;

    public LayoutInflater inflater;
    /**
     * Replaced by the constructor's list and read directly by every bind and by getItemCount. The
     * list passed in must not be null, and changes to it show only after the adapter is notified.
     */
    public List<Call> callList = Collections.EMPTY_LIST;

    public Core core;
    /**
     * Compared by reference against each bound call to decide highlighting and the merge rule.
     * When it is null, no card is highlighted.
     */
    public Call activeCall;
    public MoreCallsController.CallListener listener;

    public MoreCallsAdapter(FrsipApplication context, List<Call> list, Core core,
                     Call activeCall, MoreCallsController.CallListener listener) {
        this.app = context;
        inflater = LayoutInflater.from(app);
        callList = list;
        this.core = core;
        this.activeCall = activeCall;
        this.listener = listener;
    }

    @Override
    public MoreCallsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = inflater.inflate(R.layout.adapter_more_calls, parent, false);
        return new MoreCallsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MoreCallsViewHolder holder, final int position) {
        final Call call = callList.get(position);
        holder.titleView.setText(CallManager.getRemoteDisplayName(app, call));
        call.getRemoteAddress().asStringUriOnly();
        // The subtitle is the bare username. It becomes the formatted full address only when the
        // remote domain matches neither the profile domain nor the server domain and is not an
        // IPv4 literal. Example: user 1001 on the profile's domain shows 1001, while the same user
        // on an unrelated host name shows the formatted address.
        String remoteDisplay = call.getRemoteAddress().getUsername();
        if(!call.getRemoteAddress().getDomain().equals(Profile.getDomain(app)) &&
                !call.getRemoteAddress().getDomain().equals(Profile.getServerDomain(app)) &&
                !AppSettings.isValidIpv4Address(call.getRemoteAddress().getDomain())) {
            remoteDisplay = CallActions.formatAddress(call.getRemoteAddress());
        }
        holder.subtitleView.setText(remoteDisplay);
        // Both visibility branches are set because a recycled holder still carries the previous
        // call's state.
        if(CallManager.isConferenceUri(remoteDisplay)) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        // The icon shows what a tap does: resume for a held call, hold otherwise.
        holder.holdIcon.setImageResource(CallManager.isCallOnHold(core, call) ?
                R.drawable.ic_more_resume : R.drawable.ic_more_hold);
        updateStatusTimer(holder.statusChronometer, call);
        // A device contact photo takes priority. The directory avatar is used only when there is
        // no photo and its URL is non-empty. Otherwise the default image is shown.
        CallActions.lookupContactPhoto(app, call.getRemoteAddress(), app.getContentResolver(), uri -> {
            final ContactInfo contactInfo = new ContactInfo(app).
                    findByUsername(call.getRemoteAddress().getUsername());
            if (uri != null) {
                CallActions.loadContactPhoto(app, holder.avatarImage, Uri.parse(uri.toString()), R.drawable.unknown_small);
            } else if (contactInfo != null &&
                        contactInfo.avatarUrl != null &&
                        !contactInfo.avatarUrl.isEmpty()) {
                loadAvatar(app, holder.avatarImage, contactInfo.avatarUrl, R.drawable.incoming_call_icon, false);
            } else {
                holder.avatarImage.setImageResource(R.drawable.unknown_small);
            }
        });
        // Each of these sets both branches of its state, so nothing from a recycled card's earlier
        // call carries over.
        updateCallOptions(holder, call);
        updateTransferState(holder, call);
        updateCardBackground(holder.itemView, call);
        updateMergeButton(holder, call);
    }

    /**
     * Only IncomingReceived shows the incoming options row. Every other state, including outgoing
     * and ended calls, shows the regular options row.
     */
    public final void updateCallOptions(MoreCallsViewHolder holder, Call call) {
        if(call.getState() == Call.State.IncomingReceived)  {
            holder.incomingCallOptions.setVisibility(View.VISIBLE);
            holder.callOptions.setVisibility(View.GONE);
        } else {
            holder.incomingCallOptions.setVisibility(View.GONE);
            holder.callOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each click handler forwards the adapter position to the listener. A null listener makes every
     * button a no-op.
     */
    public class MoreCallsViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, subtitleView, transferView;
        public LinearLayout callOptions, incomingCallOptions;
        public FrameLayout holdFrame, transferFrame, mergeFrame, endCallFrame;
        public Chronometer statusChronometer;
        public ImageView holdIcon, transferIcon, mergeIcon, avatarImage;
        public Button answerButton, declineButton;

        /**
         * Views are looked up once per holder rather than on every bind. The handlers read
         * listener from the enclosing adapter at click time, so a later change to that field takes
         * effect without recreating holders.
         */
        public MoreCallsViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            subtitleView = itemView.findViewById(R.id.tvSubTitle);
            transferView = itemView.findViewById(R.id.tvTransfer);
            callOptions = itemView.findViewById(R.id.llCallOptions);
            incomingCallOptions = itemView.findViewById(R.id.llIncomingCallOptions);
            holdFrame = itemView.findViewById(R.id.flHold);
            transferFrame = itemView.findViewById(R.id.flTransfer);
            mergeFrame = itemView.findViewById(R.id.flMerge);
            endCallFrame = itemView.findViewById(R.id.flEndCall);
            statusChronometer = itemView.findViewById(R.id.cStatus);
            holdIcon = itemView.findViewById(R.id.ivHold);
            transferIcon = itemView.findViewById(R.id.ivTransfer);
            mergeIcon = itemView.findViewById(R.id.ivMerge);
            avatarImage = itemView.findViewById(R.id.ivAvatar);
            answerButton = itemView.findViewById(R.id.btnAnswer);
            declineButton = itemView.findViewById(R.id.btnDecline);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        // getAdapterPosition returns NO_POSITION (-1) while the item is being
                        // removed or after a full data set change that has not yet been laid out.
                        // That value is passed on as it is.
                        listener.onItemClicked(getAdapterPosition());
                    }
                }
            });
            holdFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onHoldClicked(getAdapterPosition());
                    }
                }
            });
            transferFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onTransferClicked(getAdapterPosition());
                    }
                }
            });
            mergeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onMergeClicked(getAdapterPosition());
                    }
                }
            });
            endCallFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onEndCallClicked(getAdapterPosition());
                    }
                }
            });
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onAnswerClicked(getAdapterPosition());
                    }
                }
            });
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onDeclineClicked(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Because ?: binds looser than ||, isMergeDisabled counts only when server-side conference is
     * off. With it on, merge is disabled for the active call when there are no conference calls.
     * With it off, merge is disabled for the active call when nothing is mergeable, or for any
     * call marked merge-disabled. Example: with conference mode on and zero conference calls, the
     * active card is disabled and a non-active card stays enabled.
     */
    public final void updateMergeButton(MoreCallsViewHolder holder, Call call) {
        if(AppSettings.isServerSideConferenceEnabled(app) ?
            (call == activeCall && CallActions.getConferenceCalls(core).size() == 0) :
            (call == activeCall && CallActions.getMergeableCalls(core).size() == 0)
                || CallActions.isMergeDisabled(call)) {
            holder.mergeFrame.setEnabled(false);
            // The icon is tinted grey here and black in the enabled branch, so its color tracks
            // the frame's enabled flag.
            AppSettings.tintDrawable(holder.mergeIcon.getDrawable(), ContextCompat.getColor(app, R.color.text_button_disabled));
        } else {
            holder.mergeFrame.setEnabled(true);
            AppSettings.tintDrawable(holder.mergeIcon.getDrawable(), ContextCompat.getColor(app, android.R.color.black));
        }
    }

    /**
     * The active card is raised to elevation 50 and colored pale green, and every other card sits
     * at 5 on white. The cast requires the root of the inflated layout to be a CardView.
     */
    public final void updateCardBackground(View itemView, Call call) {
        if(call == activeCall) {
            ViewAlphaUtils.setElevation(itemView, 50f);
            ((CardView) itemView).setCardBackgroundColor(ContextCompat.getColor(app, R.color.pale_green));
        } else {
            ViewAlphaUtils.setElevation(itemView, 5f);
            ((CardView) itemView).setCardBackgroundColor(ContextCompat.getColor(app, android.R.color.white));
        }
    }

    public final void updateTransferState(MoreCallsViewHolder holder, Call call) {
        // The peer entry, looked up by call id, holds the other call's id after a from: or to:
        // prefix. Example: from:abc finds call abc and shows transferring from its display name.
        String callId = call.getCallLog().getCallId();
        if(CallManager.getInstance().hasPeer(callId)) {
            holder.transferView.setVisibility(View.VISIBLE);
            String transferState = CallManager.getInstance().getRawPeer(callId);
            // contains, not startsWith, decides the direction. Any value without from: is handled
            // as to: and has that prefix removed.
            if(transferState.contains("from:")) {
                Call outCall = CallActions.findCallById(core,
                        transferState.replace("from:", ""));
                holder.transferView.setText(app.getString(R.string.transferring_from,
                        CallManager.getRemoteDisplayName(app, outCall)));
            } else {
                Call outCall = CallActions.findCallById(core,
                        transferState.replace("to:", ""));
                holder.transferView.setText(app.getString(R.string.transferring_to,
                        CallManager.getRemoteDisplayName(app, outCall)));
            }
        } else {
            holder.transferView.setVisibility(View.GONE);
        }
        // Transfer is enabled only for an active call with no transfer entry, so a call already in
        // a transfer cannot start another.
        if(!CallManager.getInstance().hasPeer(callId) && CallManager.isCallActive(call)) {
            holder.transferFrame.setEnabled(true);
            AppSettings.tintDrawable(holder.transferIcon.getDrawable(), ContextCompat.getColor(app, android.R.color.black));
        } else {
            holder.transferFrame.setEnabled(false);
            AppSettings.tintDrawable(holder.transferIcon.getDrawable(), ContextCompat.getColor(app, R.color.text_button_disabled));
        }
        // Applies the same elevation and color as updateCardBackground, so this method restyles
        // the card even when called on its own.
        if(call == activeCall) {
            ViewAlphaUtils.setElevation(holder.itemView, 50f);
            ((CardView) holder.itemView).
                    setCardBackgroundColor(ContextCompat.getColor(app, R.color.pale_green));
        } else {
            ViewAlphaUtils.setElevation(holder.itemView, 5f);
            ((CardView) holder.itemView).
                    setCardBackgroundColor(ContextCompat.getColor(app, android.R.color.white));
        }
    }

    /**
     * States are tested in this order and the first match wins. A call that matches none leaves
     * the chronometer as it was.
     */
    public final void updateStatusTimer(Chronometer chronometer, Call call) {
        if(CallManager.isOutgoingCallStarting(call)) {
            chronometer.stop();
            chronometer.setText(R.string.calling);
        } else if(CallManager.isCallIncoming(call)) {
            chronometer.stop();
            chronometer.setText(R.string.call_incoming_state);
        } else if(CallManager.isOutgoingRinging(call)) {
            chronometer.stop();
            chronometer.setText(R.string.notification_connecting);
        } else if(CallManager.isCallActive(call)) {
            int duration = call.getDuration(); // in sec
            // Moving the base back by the call's duration makes the display show the total call
            // time instead of starting at zero. Example: 75 seconds gives base = now minus 75000
            // ms, so the display shows 01:15.
            chronometer.setBase(SystemClock.elapsedRealtime() - (duration*1000));
            chronometer.start();
        } else if(CallManager.isCallEnded(call)) {
            chronometer.stop();
            chronometer.setText(R.string.call_ended);
        }
    }

    @Override
    public int getItemCount() {
        return callList.size();
    }

    /**
     * Subclass hook for the directory avatar. placeholder is a drawable resource id, and the only
     * call here passes incoming_call_icon with isMe false.
     */
    public abstract void loadAvatar(Context context, ImageView avatarImage, String avatarUrl, int placeholder, boolean isMe);
}
