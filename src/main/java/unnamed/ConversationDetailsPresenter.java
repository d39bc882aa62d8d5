/*
 * Shows a conversation's contact from a jid passed in the arguments, and binds a switch to the
 * notification setting that Messaging stores under that contact's user id and server name.
 * onViewCreated reads the jid, fills the name and address once and wires the switch. onResume
 * reloads the picture each time. Subclasses supply only the placeholder picture.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;

import org.linphone.RootApplication;

/**
 * Shows the contact of a one-to-one conversation: picture, name and address, and the switch for
 * the conversation's notifications. The contact's jid comes in the arguments made by
 * {@link #arguments(String)}.
 */
public abstract class ConversationDetailsPresenter extends Fragment {

    private static final String ARG_JID = "jid";

    public ImageView contactPictureView;
    public TextView nameView;
    public TextView jidView;
    public SwitchCompat notificationSwitch;

    /**
     * Stays "" when the arguments hold no jid; onViewCreated assigns it before onResume runs, so
     * the picture load sees the real value.
     */
    public String jid = "";

    public static Bundle arguments(String jid) {
        Bundle args = new Bundle();
        args.putString(ARG_JID, jid);
        return args;
    }

    /** The picture shown while the contact has none. */
    public abstract int getAvatarPlaceholder();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        jid = args == null || args.getString(ARG_JID) == null ? "" : args.getString(ARG_JID);

        contactPictureView = view.findViewById(R.id.contactPicture);
        nameView = view.findViewById(R.id.name);
        jidView = view.findViewById(R.id.jid);
        notificationSwitch = view.findViewById(R.id.scNotification);

        // The cast requires the activity's Application to be a RootApplication; any other throws
        // ClassCastException.
        nameView.setText(((RootApplication) requireActivity().getApplication()).getContactName(jid));
        jidView.setText(jid);

        // The state is loaded before the listener is attached, so loading it does not write it back.
        notificationSwitch.setChecked(Messaging.isNotificationEnabled(requireContext(), getUserId(), getServerName()));
        view.findViewById(R.id.rlNotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the checked-change listener below, so tapping the whole row saves
                // the setting just as tapping the switch does.
                notificationSwitch.toggle();
            }
        });
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Messaging.setNotificationEnabled(requireContext(), getUserId(), getServerName(), isChecked);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded on every resume, so a picture changed meanwhile shows up.
        AvatarLoader.load(requireContext(), contactPictureView, jid, getAvatarPlaceholder(), false);
    }

    /** The conversation's user id: the jid's local part, or the whole value when it is a bare name. */
    public String getUserId() {
        // If parseLocalpart returns "", the jid itself is the user id; otherwise only the local
        // part is.
        String user = JidUtils.parseLocalpart(jid);
        return user.isEmpty() ? jid : user;
    }

    /** The cross-site server of the jid's domain; "" for the local server, as a bare name is. */
    public String getServerName() {
        // Uses the same test as getUserId, so an empty local part gives "" here and the whole jid
        // as user id, and the two keys always agree on the case.
        if (JidUtils.parseLocalpart(jid).isEmpty()) {
            return "";
        }
        return DomainManager.getServerNameForDomain(requireContext(), JidUtils.parseDomain(jid));
    }
}
