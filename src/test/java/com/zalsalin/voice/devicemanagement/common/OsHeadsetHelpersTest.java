/*
 * Checks how OsBluetoothHelper and OsUsbHelper turn audio devices added and removed on
 * Robolectric's shadowed AudioManager into headset events. Each test registers an observer with an
 * executor that runs callbacks at once, changes the device list, and drains the main looper before
 * asserting, because the device callbacks are delivered there. The Bluetooth test needs both SCO
 * directions before it counts a headset. The USB test reports a headset as soon as its output side
 * appears and reports null once it is gone.
 */
package com.zalsalin.voice.devicemanagement.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Looper;

import com.zalsalin.voice.devicemanagement.NLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OsHeadsetHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

    /**
     * The builder call sets only the type, so role, name and handle id are written by reflection
     * into the AudioPort behind the info. Each device gets its own id so that the sink and the
     * source of one headset, which share a name, stay separate devices.
     */
    private static AudioDeviceInfo device(int id, int type, int role, String name) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(AudioPort.class, port, "mRole", role);
        ReflectionHelpers.setField(AudioPort.class, port, "mName", name);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return info;
    }

    /**
     * Device change callbacks are posted to the main looper, so every assertion after an add or
     * remove must come after this drain.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetConnectsOnceBothScoSidesAreThereAndDisconnectsWhenBothAreGone() {
        OsBluetoothHelper helper = new OsBluetoothHelper(context, new NLog());
        List<BluetoothHeadsetConnectionState> events = new ArrayList<>();
        Object owner = new Object();
        // Runnable::run delivers each event on the thread that raises it, so the events list is
        // complete as soon as idle() returns.
        helper.observeBluetoothHeadsetConnectionState(owner, events::add, Runnable::run);

        AudioDeviceInfo sink = device(1, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioPort.ROLE_SINK, "Headset");
        AudioDeviceInfo source = device(2, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioPort.ROLE_SOURCE, "Headset");
        audio.addOutputDevice(sink, true);
        idle();
        // With only the sink present no event is raised: a headset counts only when both its sink
        // and its source are present.
        assertTrue("one side is no headset yet", events.isEmpty());

        audio.addInputDevice(source, true);
        idle();
        assertEquals(1, events.size());
        assertEquals(BluetoothHeadsetConnectionState.State.CONNECTED, events.get(0).getState());
        assertEquals(BluetoothHeadsetConnectionState.State.DISCONNECTED, events.get(0).getPreviousState());
        assertSame(sink, events.get(0).getSinkDevice());
        assertSame(source, events.get(0).getSourceDevice());

        // Removing one side raises nothing. The DISCONNECTED event comes only when the second side
        // is gone, and its previous state is CONNECTED.
        audio.removeOutputDevice(sink, true);
        idle();
        assertEquals(1, events.size());
        audio.removeInputDevice(source, true);
        idle();
        assertEquals(2, events.size());
        assertEquals(BluetoothHeadsetConnectionState.State.DISCONNECTED, events.get(1).getState());
        assertEquals(BluetoothHeadsetConnectionState.State.CONNECTED, events.get(1).getPreviousState());

        // After stopObserve the same two devices come back, but the list must stay at two events,
        // so this owner gets no more callbacks.
        helper.stopObserve(owner);
        audio.addOutputDevice(sink, true);
        audio.addInputDevice(source, true);
        idle();
        assertEquals("nothing after stopObserve", 2, events.size());
    }

    @Test
    public void usbHeadsetIsReportedOnAttachAndNullOnDetach() {
        OsUsbHelper helper = new OsUsbHelper(context, new NLog());
        List<OsUsbDevice> events = new ArrayList<>();
        // The test instance itself is the owner key, and the same object is passed to stopObserve
        // at the end.
        helper.observeUsbDeviceState(this, events::add, Runnable::run);

        AudioDeviceInfo speaker = device(3, AudioDeviceInfo.TYPE_USB_HEADSET, AudioPort.ROLE_SINK, "USB Headset");
        AudioDeviceInfo mic = device(4, AudioDeviceInfo.TYPE_USB_HEADSET, AudioPort.ROLE_SOURCE, "USB Headset");
        audio.addOutputDevice(speaker, true);
        idle();
        assertEquals(1, events.size());
        assertEquals("USB Headset", events.get(0).getProductName());
        assertTrue(events.get(0).hasSink());
        assertFalse(events.get(0).hasSource());

        // A new microphone does not raise a second event, but getUsbDevice still reflects it, so
        // the current device has to be read directly to see both sides.
        audio.addInputDevice(mic, true);
        idle();
        assertEquals("a microphone alone is no event", 1, events.size());
        OsUsbDevice current = helper.getUsbDevice();
        assertTrue(current.hasSink());
        assertTrue(current.hasSource());

        // Both sides are removed before a single drain, and only one event, with a null device, is
        // expected.
        audio.removeInputDevice(mic, true);
        audio.removeOutputDevice(speaker, true);
        idle();
        assertEquals(2, events.size());
        assertNull(events.get(1));
        assertNull(helper.getUsbDevice());
        helper.stopObserve(this);
    }
}
