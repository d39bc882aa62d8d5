/*
 * Static helpers over the SIP engine's call list. Each query copies the core's calls into a new
 * list, which is empty when the core is null, and then filters it by state, conference membership,
 * Call-ID or peer. Callers can therefore change the result without touching the engine. Two
 * process-wide sets track, per call, whether the camera was turned on here and whether the pause
 * came from this side. onCallPausing, onCallPaused and onCallResumed keep the second set current
 * and must be fed as the engine reports states. The remaining helpers read connectivity, send
 * local broadcasts and fill the remote party's name and picture from the phone book.
 */
package com.welsanor.call;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.MediaEncryption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.PermissionUtils;

/**
 * Questions and small actions about the SIP calls in progress: which calls are in which state,
 * conference membership, camera and hold tracking, and the remote party's name and picture from
 * the phone book.
 */
public final class CallActions {

    /**
     * Told the phone book picture of a number, or null when it has none.
     */
    public interface PhotoResult {
        /**
         * Called synchronously, before lookupContactPhoto returns. It receives null when the
         * contacts permission is missing, the lookup throws or no contact matches.
         */
        void onCompleted(Uri uri);
    }

    /**
     * These states count as having media flowing. Pausing, Paused and PausedByRemote are left out,
     * so a held call is never running. UpdatedByRemote is included here but not in isCallActive.
     */
    private static final List<Call.State> RUNNING_STATES = Arrays.asList(
            Call.State.Connected, Call.State.StreamsRunning, Call.State.Resuming, Call.State.UpdatedByRemote);
    /**
     * Calls whose camera setCameraState last turned on. Every access synchronizes on the set
     * itself. Entries keep their Call objects until they are removed or resetCamera runs.
     */
    private static final Set<Call> camerasOn = new HashSet<>();
    /**
     * Calls paused from this side. A call is added when its pause starts and removed when it
     * resumes or its state shows the remote paused it; resetCallTracking empties the set.
     */
    private static final Set<Call> pausedByUs = new HashSet<>();

    private CallActions() {
    }

    public static List<Call> getCalls(Core core) {
        // Returns a new mutable copy each time, so callers can filter it freely. A null core gives
        // an empty list, never null.
        return core == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(core.getCalls()));
    }

    /**
     * Gives the same result as getCalls.
     */
    public static List<Call> getCallsForCore(Core core) {
        return getCalls(core);
    }

    public static List<Call> getAllCalls(Core core) {
        return getCalls(core);
    }

    public static List<Call> getAllCalls() {
        // Uses the app's core when one exists, so this is an empty list before the engine is up.
        return getCalls(LinphoneManager.getCoreIfAvailable());
    }

    /**
     * Calls not yet ended.
     */
    public static List<Call> getActiveCalls(Core core) {
        List<Call> active = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (!CallManager.isCallEnded(call)) {
                active.add(call);
            }
        }
        return active;
    }

    /**
     * Keeps the core's order. The states collection is checked with contains for every call, so a
     * Set avoids a scan per call. An empty collection yields an empty list.
     */
    public static List<Call> getCallsInStates(Core core, Collection<Call.State> states) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (states.contains(call.getState())) {
                result.add(call);
            }
        }
        return result;
    }

    /**
     * Calls with media flowing, on the app's core.
     */
    public static List<Call> getRunningCalls() {
        return getCallsInStates(LinphoneManager.getCoreIfAvailable(), RUNNING_STATES);
    }

    public static boolean isConferenceCall(Call call) {
        // A call belongs to a conference exactly when the engine returns one from getConference.
        return call != null && call.getConference() != null;
    }

    public static List<Call> getConferenceCalls(Core core) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            if (isConferenceCall(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /**
     * Established calls outside the conference, which a merge would bring into it.
     */
    public static List<Call> getMergeableCalls(Core core) {
        List<Call> result = new ArrayList<>();
        for (Call call : getCalls(core)) {
            // The filter uses CallManager.isCallActive, not this class's isCallActive. For
            // example, with two calls in a conference and a third connected outside it, only the
            // third is returned.
            if (!isConferenceCall(call) && CallManager.isCallActive(call)) {
                result.add(call);
            }
        }
        return result;
    }

    /**
     * A video call can't be merged into the audio conference.
     */
    public static boolean isMergeDisabled(Call call) {
        // The check reads the current params, so a call whose video has been turned off counts as
        // mergeable again.
        return isVideoCall(call);
    }

    public static boolean isInConference() {
        // Reads the app's core rather than a passed one, and answers false before the engine is
        // up.
        Core core = LinphoneManager.getCoreIfAvailable();
        return core != null && core.isInConference();
    }

    public static int enterConference(Core core) {
        // Returns the engine's status code unchanged. Unlike the list queries, this needs a
        // non-null core.
        return core.enterConference();
    }

    public static int leaveConference(Core core) {
        return core.leaveConference();
    }

    /**
     * Linear scan comparing the SIP Call-ID in each call's log. Calls without a log are skipped
     * and the first match wins. Null means no match, which both TelecomConnectionService and
     * startConsultation treat as failure.
     */
    public static Call findCallById(Core core, String callId) {
        for (Call call : getCalls(core)) {
            if (call.getCallLog() != null && call.getCallLog().getCallId().equals(callId)) {
                return call;
            }
        }
        return null;
    }

    /**
     * Only username and domain are compared, so display name, port and parameters are ignored. For
     * example, sip:100@pbx and "Desk" <sip:100@pbx;transport=tcp> match. The first call in core
     * order wins.
     */
    public static Call findCallByPeer(Core core, Address address) {
        for (Call call : getCalls(core)) {
            Address remote = call.getRemoteAddress();
            if (remote.getUsername().equals(address.getUsername()) && remote.getDomain().equals(address.getDomain())) {
                return call;
            }
        }
        return null;
    }

    /**
     * Whether the call is established and not on hold, so that the hold button pauses it.
     */
    public static boolean isCallActive(Call call) {
        // Pausing, Paused and UpdatedByRemote all answer false, and so does a null call.
        return call != null && (call.getState() == Call.State.Connected
                || call.getState() == Call.State.StreamsRunning || call.getState() == Call.State.Resuming);
    }

    /**
     * Whether another call than this one is on hold.
     */
    public static boolean hasCallOnHold(Call call) {
        // Always scans the app's core through getAllCalls. The comparison is by reference, so
        // passing null counts every held call.
        for (Call other : getAllCalls()) {
            if (other != call && (other.getState() == Call.State.Paused || other.getState() == Call.State.Pausing)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCallEncrypted(Call call) {
        // Any negotiated encryption other than None counts. A call without current params yet
        // reads as not encrypted.
        return call != null && call.getCurrentParams() != null
                && call.getCurrentParams().getMediaEncryption() != MediaEncryption.None;
    }

    public static boolean isVideoCall(Call call) {
        return call != null && call.getCurrentParams() != null && call.getCurrentParams().isVideoEnabled();
    }

    /**
     * Video is offered only where the server allows it and the device can show it.
     */
    public static boolean isVideoBlocked(Context context, Call call) {
        // The result depends only on the context: the stored permission, the video UI switch and a
        // permission check. Any one of them failing blocks video.
        return !AppSettings.getMessagePermission(context).isGranted() || !CallManager.isVideoUiEnabled(context)
                || !PermissionUtils.hasPermission(context, 4);
    }

    /**
     * Whether we asked the far end to turn video on and wait for its answer.
     */
    public static boolean isVideoRequestPending(Context context, Call call) {
        // The pending request is recorded as this marker name, stored by CallManager against the
        // remote username. Any other name, or none, means nothing is pending.
        return "requested_video_permission".equals(
                CallManager.getInstance().getRemoteName(call.getRemoteAddress().getUsername()));
    }

    public static boolean isCameraOn(Call call) {
        // Reflects what setCameraState last did, not the engine's camera. A call never passed to
        // it reads false.
        synchronized (camerasOn) {
            return camerasOn.contains(call);
        }
    }

    public static void setCameraState(Call call, boolean on) {
        // The engine is told first and the set second. Repeating the same state is harmless
        // because add and remove are idempotent.
        call.setCameraEnabled(on);
        synchronized (camerasOn) {
            if (on) {
                camerasOn.add(call);
            } else {
                camerasOn.remove(call);
            }
        }
    }

    public static void resetCamera() {
        // Drops every camera flag along with the set's references to Call objects.
        synchronized (camerasOn) {
            camerasOn.clear();
        }
    }

    public static void onCallPausing(Call call) {
        synchronized (pausedByUs) {
            // The call is marked as held by us when the pause starts, before the engine confirms
            // it.
            pausedByUs.add(call);
        }
    }

    /**
     * This method only ever removes a call. A local pause was already recorded by onCallPausing,
     * so a plain Paused state needs nothing here.
     */
    public static void onCallPaused(Call call) {
        // A pause the far end made is not ours to resume.
        if (call.getState() == Call.State.PausedByRemote) {
            synchronized (pausedByUs) {
                pausedByUs.remove(call);
            }
        }
    }

    public static void onCallResumed(Call call) {
        // The mark is cleared whatever caused the resume, so the next pause starts fresh.
        synchronized (pausedByUs) {
            pausedByUs.remove(call);
        }
    }

    public static void resetCallTracking() {
        synchronized (pausedByUs) {
            pausedByUs.clear();
        }
    }

    /**
     * A call we put on hold and that is still on hold, to take back when the active one ends.
     */
    public static Call getResumableCall(Core core) {
        // Only the Paused state matches; Pausing and PausedByRemote do not. With two held calls,
        // the first in core order is returned. Null means no call is held.
        for (Call call : getCalls(core)) {
            if (call.getState() == Call.State.Paused) {
                return call;
            }
        }
        return null;
    }

    public static boolean isTelephonyBridgeEnabled() {
        return false;
    }

    /**
     * Devices made by DVC, which get the DVC build flavour up to Android 10 (API 29).
     */
    public static boolean isDvcCompatible() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("DVC");
    }

    /**
     * Wi-Fi, Ethernet, or a mobile link that is not metered.
     */
    public static boolean isHighBandwidthConnection(Context context) {
        // Only the active network is considered. A missing connectivity service, no active network
        // or no capabilities all give false.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Any transport flagged not metered counts, so unmetered mobile data answers true and
        // metered mobile data false.
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }

    /**
     * Tells the app's screens of an event (an announcement, say) by a local broadcast named after
     * it, with the given extras.
     */
    public static void notifyEvent(Context context, String event, Map<String, String> extras) {
        // The event string becomes the intent action, so receivers must register for exactly that
        // string. Null extras send a bare intent, and all extra values are strings.
        Intent intent = new Intent(event);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * "user@domain", without the sip: scheme.
     */
    public static String formatAddress(Address address) {
        // No scheme, port or parameters are included: sip:100@pbx:5061 gives "100@pbx". A null
        // username prints as "null".
        return address.getUsername() + "@" + address.getDomain();
    }

    private static Cursor lookupPhoneBook(ContentResolver resolver, Address address, String column) {
        // The username is looked up as a phone number through the contacts filter URI. It is
        // encoded so characters such as + or # survive in the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address.getUsername()));
        return resolver.query(uri, new String[]{column}, null, null, null);
    }

    private static String queryPhoneBook(Context context, ContentResolver resolver, Address address, String column) {
        // Without the contacts permission or a username, nothing is queried and the result is
        // null.
        if (!PermissionUtils.hasPermission(context, 5) || address.getUsername() == null) {
            return null;
        }
        // try-with-resources closes the cursor. Only the single requested column of the first row
        // is read, so when several contacts share a number, the provider's first row wins.
        try (Cursor cursor = lookupPhoneBook(resolver, address, column)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            Logger.warn("phone book lookup failed: %s", e.toString());
            return null;
        }
    }

    /**
     * Looks the number up in the phone book and tells the callback the contact's picture.
     */
    public static void lookupContactPhoto(Context context, Address address, ContentResolver resolver, PhotoResult callback) {
        String photo = queryPhoneBook(context, resolver, address, ContactsContract.PhoneLookup.PHOTO_URI);
        // The query runs on the calling thread.
        callback.onCompleted(photo != null ? Uri.parse(photo) : null);
    }

    /**
     * Gives the address the phone book's name of its number, if the phone book has one.
     */
    public static void resolveDisplayName(Context context, Address address, ContentResolver resolver, PhotoResult callback) {
        // setDisplayName changes the passed Address itself, so every holder of it sees the new
        // name. With no match, the old name stays.
        String name = queryPhoneBook(context, resolver, address, ContactsContract.PhoneLookup.DISPLAY_NAME);
        if (name != null) {
            address.setDisplayName(name);
        }
        // The photo lookup runs after the name lookup, so one call fills both. A null callback
        // skips the second query.
        if (callback != null) {
            lookupContactPhoto(context, address, resolver, callback);
        }
    }

    public static void loadContactPhoto(Context context, ImageView imageView, Uri uri, int placeholder) {
        // Picasso loads the image asynchronously and shows the placeholder resource until the
        // image arrives.
        Picasso.with(context).load(uri).placeholder(placeholder).into(imageView);
    }
}
