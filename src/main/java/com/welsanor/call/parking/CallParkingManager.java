/*
 * A process-wide tracker of call parking. updateParkings stores the parking and pickup lines, and
 * startMonitoring adds a core listener whose dialog NOTIFY bodies go to onDialogInfo. onDialogInfo
 * reads the line and its state with two regexes, records them in latestStates and publishes a copy
 * through states. park takes a spot from findFreeSpot, transfers the call there and records parked
 * and parkedSpot. A later idle notification for that spot sets parkingTimeout.
 */
package com.welsanor.call.parking;

import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import unnamed.AppSettings;
import unnamed.SpeedDialEntry;
import unnamed.Logger;
import unnamed.ParkedCallItem;

/**
 * Call parking: the parking lines and pickup lines of the user (from the speed dials), the state
 * of the call on each line (from the PBX's dialog notifications), and parking a call on a free
 * line. A parked call is announced with a "NotifyCallParking" broadcast carrying its
 * "parkingSpot", so the user can tell a colleague where to pick it up.
 */
public class CallParkingManager {

    public interface ParkingCallback {
        void onParked();
    }

    public static final String ACTION_NOTIFY_PARKING = "NotifyCallParking";
    public static final String EXTRA_PARKING_SPOT = "parkingSpot";

    /**
     * Captures the user part of the entity attribute, with an optional "sip:" or "sips:" dropped,
     * up to "@" or the closing quote: entity="sips:702@host" and entity="702" both give "702".
     */
    private static final Pattern ENTITY = Pattern.compile("entity=\"(?:sips?:)?([^@\"]+)");
    /**
     * Captures the first state element's lowercase word, attributes allowed: a state element with
     * a direction attribute and " confirmed " inside gives "confirmed"; an uppercase state does
     * not match, so the line counts as idle.
     */
    private static final Pattern STATE = Pattern.compile("<state[^>]*>\\s*([a-z]+)\\s*</state>");

    /**
     * The first application passed creates the instance; later calls ignore their argument.
     */
    private static CallParkingManager instance;

    private final FrsipApplication application;
    private final MutableLiveData<Pair<List<SpeedDialEntry>, List<SpeedDialEntry>>> parkingLines = new MutableLiveData<>();
    /**
     * Starts as an empty map, so before any notification findFreeSpot sees every line as free.
     */
    private final MutableLiveData<Map<String, ParkingState>> states = new MutableLiveData<>(new HashMap<>());
    /**
     * The map that is changed; states always gets a fresh copy, and updates hold this lock and use
     * postValue, so they can come from any thread.
     */
    private final Map<String, ParkingState> latestStates = new HashMap<>();
    private final MutableLiveData<Boolean> parkingTimeout = new MutableLiveData<>(false);
    /**
     * Together with parkedSpot, it limits parkingTimeout to the call parked from here.
     */
    private boolean parked;
    private boolean notified;
    private String parkedSpot;
    /**
     * Set only once the listener is added; nothing sets it back.
     */
    private boolean monitoring;

    private final CoreListenerStub dialogListener = new CoreListenerStub() {
        @Override
        public void onNotifyReceived(Core core, Event event, String eventName, Content content) {
            // Other event names and bodiless notifications are ignored.
            if ("dialog".equals(eventName) && content != null) {
                onDialogInfo(content.getUtf8Text());
            }
        }
    };

    private CallParkingManager(FrsipApplication application) {
        this.application = application;
    }

    public static synchronized CallParkingManager getInstance(FrsipApplication application) {
        if (instance == null) {
            instance = new CallParkingManager(application);
        }
        return instance;
    }

    /**
     * The parking lines (first) and the pickup lines (second).
     */
    public LiveData<Pair<List<SpeedDialEntry>, List<SpeedDialEntry>>> getParkingLines() {
        return parkingLines;
    }

    /**
     * The state of the call on each line, by the line's number.
     */
    public LiveData<Map<String, ParkingState>> parkingStates() {
        return states;
    }

    /**
     * The same states, as the dialer's lines show them.
     */
    public LiveData<Map<String, ParkingState>> getUserStatuses() {
        return states;
    }

    /**
     * True once the call parked from here left its line (picked up, or sent back by the PBX).
     */
    public LiveData<Boolean> getParkingTimeout() {
        return parkingTimeout;
    }

    public void setParked(boolean parked) {
        this.parked = parked;
        if (!parked) {
            // Dropping the spot keeps a later idle notification for it from raising
            // parkingTimeout.
            parkedSpot = null;
        }
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void updateParkings(List<SpeedDialEntry> parkingLines, List<SpeedDialEntry> pickupLines) {
        // Both lists are copied, so later changes to the caller's lists do not reach observers;
        // setValue requires the main thread.
        this.parkingLines.setValue(new Pair<>(new ArrayList<>(parkingLines), new ArrayList<>(pickupLines)));
    }

    /**
     * Starts following the PBX's dialog notifications of the lines. Once is enough.
     */
    public void startMonitoring() {
        if (monitoring) {
            return;
        }
        Core core = LinphoneManager.getCoreIfAvailable();
        // Without a core, monitoring stays false, so a later call tries again.
        if (core != null) {
            core.addListener(dialogListener);
            monitoring = true;
        }
    }

    /**
     * Reads a dialog-info body: the line is the entity's user part, its state the first dialog
     * state. E.g. entity="sip:701@pbx" with &lt;state&gt;confirmed&lt;/state&gt; marks line 701
     * as holding a call.
     */
    public void onDialogInfo(String body) {
        if (body == null) {
            return;
        }
        Matcher entity = ENTITY.matcher(body);
        if (!entity.find()) {
            return;
        }
        String line = entity.group(1);
        Matcher stateMatcher = STATE.matcher(body);
        // Without a dialog the line is idle.
        ParkingState state = ParkingState.TERMINATED;
        if (stateMatcher.find()) {
            // The text is compared with each ParkingState's getValue(); an unknown word, e.g.
            // "foo", leaves the line TERMINATED.
            for (ParkingState value : ParkingState.values()) {
                if (value.getValue().equals(stateMatcher.group(1))) {
                    state = value;
                }
            }
        }
        // Lines outside the user's parking lists are recorded too.
        putState(line, state);
        // Example: after parking on 701, a notification for 701 with state "terminated" sets
        // parkingTimeout to true; one for 702 does not.
        if (parked && line.equals(parkedSpot) && (state == ParkingState.TERMINATED || state == ParkingState.VOID)) {
            parkingTimeout.postValue(true);
        }
    }

    private void putState(String line, ParkingState state) {
        synchronized (latestStates) {
            latestStates.put(line, state);
            states.postValue(new HashMap<>(latestStates));
        }
    }

    public List<ParkedCallItem> toParkedCallItems(List<SpeedDialEntry> lines) {
        List<ParkedCallItem> items = new ArrayList<>();
        for (SpeedDialEntry line : lines) {
            String name = line.getDisplayName(application);
            // A null or empty display name falls back to the line's number.
            items.add(new ParkedCallItem(line.getNumber(), name == null || name.isEmpty() ? line.getNumber() : name));
        }
        return items;
    }

    /**
     * The items in their order, each line once.
     */
    public List<ParkedCallItem> removeDuplicates(List<ParkedCallItem> items) {
        // LinkedHashSet keeps the first of equal items in its place; what counts as equal is
        // ParkedCallItem's equality.
        return new ArrayList<>(new LinkedHashSet<>(items));
    }

    /**
     * Parks the call on the first free parking line: the call is transferred there and the spot
     * is announced. Nothing happens when no line is free.
     */
    public void park(Call call, ParkingCallback callback) {
        String spot = findFreeSpot();
        if (spot == null) {
            Logger.warn("No free parking line");
            return;
        }
        // A non-zero result from Call.transfer leaves parked, parkedSpot and the states unchanged.
        if (call.transfer(spot) != 0) {
            Logger.warn("Call not parked on %s", spot);
            return;
        }
        Logger.info("Call parked on %s", spot);
        parked = true;
        notified = false;
        parkedSpot = spot;
        // Resets the flag a previous parking may have left true; setValue requires the main
        // thread.
        parkingTimeout.setValue(false);
        // The spot is marked busy at once, so a second park before the PBX notifies does not pick
        // the same spot.
        putState(spot, ParkingState.CONFIRMED);
        LocalBroadcastManager.getInstance(application)
                .sendBroadcast(new Intent(ACTION_NOTIFY_PARKING).putExtra(EXTRA_PARKING_SPOT, spot));
        if (callback != null) {
            callback.onParked();
        }
    }

    /**
     * The first parking line without a call; without known lines, the first spot of the
     * server's parking range without one.
     */
    public String findFreeSpot() {
        Map<String, ParkingState> current = states.getValue() != null ? states.getValue() : Collections.emptyMap();
        Pair<List<SpeedDialEntry>, List<SpeedDialEntry>> lines = parkingLines.getValue();
        // Known parking lines take precedence: when all of them are busy the answer is null, and
        // the server range is not tried.
        if (lines != null && lines.getFirst() != null && !lines.getFirst().isEmpty()) {
            for (SpeedDialEntry line : lines.getFirst()) {
                if (isFree(current.get(line.getNumber()))) {
                    return line.getNumber();
                }
            }
            return null;
        }
        // Example: range 700 to 702, with 700 CONFIRMED and 701 never notified, gives "701"; a
        // negative start or an end below start gives null.
        long start = AppSettings.getParkingSpotStart(application);
        long end = AppSettings.getParkingSpotEnd(application);
        if (start < 0 || end < start) {
            return null;
        }
        for (long spot = start; spot <= end; spot++) {
            if (isFree(current.get(String.valueOf(spot)))) {
                return String.valueOf(spot);
            }
        }
        return null;
    }

    private static boolean isFree(ParkingState state) {
        // null means no notification was received for the line, which counts as free.
        return state == null || state == ParkingState.TERMINATED || state == ParkingState.VOID;
    }
}
