/*
 * Describes a USB audio device as an immutable value: product name, vendor and product id, and
 * whether it can play and record. Three static factories build it from the three places the OS
 * reports such a device: the UsbDevice's interface descriptors, the kernel's ALSA card files, or a
 * pair of AudioDeviceInfo entries. Each factory returns null instead of a device that neither
 * plays nor records, so a built instance always has hasSink or hasSource true. In the ALSA path,
 * ids that can't be read stay 0.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.media.AudioDeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A USB audio device: its name, USB ids and whether it plays (sink) and/or records (source).
 */
public final class OsUsbDevice
{
    /**
     * The ALSA cards the kernel knows: card&lt;N&gt;/ holds id (the card's short name), usbid
     * ("vendor:product" in hex) and a pcm&lt;D&gt;p / pcm&lt;D&gt;c entry per playback / capture device.
     */
    private static final String ASOUND_DIR = "/proc/asound";
    /**
     * Subclass 2 of the USB audio class is audio streaming
     */
    private static final int USB_SUBCLASS_AUDIO_STREAMING = 2;
    /**
     * Usage type bits of an isochronous endpoint's attributes; 0x10 marks a feedback endpoint,
     * which carries clock feedback, not sound
     */
    private static final int USB_ENDPOINT_USAGE_MASK = 0x30;
    /**
     * Example: attributes 0x11 give 0x11 & 0x30 = 0x10, so that endpoint is skipped; attributes
     * 0x05 give 0x00, so that endpoint counts.
     */
    private static final int USB_ENDPOINT_USAGE_FEEDBACK = 0x10;

    private final String mProductName;
    private final int mVendorId;
    private final int mProductId;
    private final boolean mHasSink;
    private final boolean mHasSource;

    private OsUsbDevice(String productName, int vendorId, int productId, boolean hasSink, boolean hasSource) {
        mProductName = productName;
        mVendorId = vendorId;
        mProductId = productId;
        mHasSink = hasSink;
        mHasSource = hasSource;
    }

    /**
     * The product name; null if the device gives none.
     */
    public String getProductName() {
        return mProductName;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    /**
     * True if the device plays sound.
     */
    public boolean hasSink() {
        return mHasSink;
    }

    /**
     * True if the device records sound.
     */
    public boolean hasSource() {
        return mHasSource;
    }

    /**
     * From an attached USB device: its audio streaming interfaces' OUT endpoints make it a sink,
     * their IN endpoints a source.
     *
     * @return null if the device streams no audio
     */
    static OsUsbDevice getUsbAudioDevice(UsbDevice usbDevice) {
        boolean hasSink = false;
        boolean hasSource = false;
        // Every interface is scanned, so a device with separate playback and capture interfaces
        // sets both flags.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            // Only audio streaming interfaces carry sound endpoints; control interfaces and other
            // classes are skipped.
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO
                    || usbInterface.getInterfaceSubclass() != USB_SUBCLASS_AUDIO_STREAMING)
                continue;

            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if ((endpoint.getAttributes() & USB_ENDPOINT_USAGE_MASK) == USB_ENDPOINT_USAGE_FEEDBACK)
                    continue;
                // OUT is host to device, so the device plays what it receives; any other direction
                // is taken as IN, which makes it a source.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                    hasSink = true;
                else
                    hasSource = true;
            }
        }
        if (!hasSink && !hasSource)
            return null;

        return new OsUsbDevice(usbDevice.getProductName(), usbDevice.getVendorId(), usbDevice.getProductId(),
                hasSink, hasSource);
    }

    /**
     * From the ALSA card and device numbers that the USB audio plug broadcast gives.
     *
     * @return null if the card or the device is not (or no longer) known to the kernel
     */
    static OsUsbDevice getUsbAudioDevice(int card, int device) {
        // Example: card 1, device 0 looks in /proc/asound/card1 for pcm0p and pcm0c.
        File cardDir = new File(ASOUND_DIR, "card" + card);
        if (!cardDir.isDirectory())
            return null;

        // Only whether the entries exist is checked; their contents are not read.
        boolean hasSink = new File(cardDir, "pcm" + device + "p").exists();
        boolean hasSource = new File(cardDir, "pcm" + device + "c").exists();
        if (!hasSink && !hasSource)
            return null;

        int vendorId = 0;
        int productId = 0;
        // Example: a usbid line "1234:abcd" splits into two parts and parses to vendor 0x1234
        // (4660) and product 0xabcd (43981).
        String usbId = readLine(new File(cardDir, "usbid"));
        if (usbId != null) {
            String[] ids = usbId.split(":");
            // Any other number of parts after the split leaves both ids 0.
            if (ids.length == 2) {
                try {
                    vendorId = Integer.parseInt(ids[0], 16);
                    productId = Integer.parseInt(ids[1], 16);
                } catch (NumberFormatException e) {
                    vendorId = 0;
                    productId = 0;
                }
            }
        }
        // The card's id file supplies the name; it is null when the file is missing or empty,
        // which matches getProductName's null case.
        return new OsUsbDevice(readLine(new File(cardDir, "id")), vendorId, productId, hasSink, hasSource);
    }

    /**
     * From the audio devices the OS lists for a USB device; source is null for a device that only
     * plays.
     *
     * @return null if both sink and source are null
     */
    static OsUsbDevice getUsbAudioDevice(AudioDeviceInfo sink, AudioDeviceInfo source, int productId, int vendorId) {
        // The sink's name is preferred; the source's name is used only for a device that doesn't
        // play.
        AudioDeviceInfo named = sink != null ? sink : source;
        if (named == null)
            return null;

        CharSequence productName = named.getProductName();
        // The parameters take productId before vendorId, while the constructor takes vendorId
        // first; they are passed here in the constructor's order.
        return new OsUsbDevice(productName != null ? productName.toString() : null, vendorId, productId,
                sink != null, source != null);
    }

    /**
     * The file's first line, trimmed; null if it can't be read or is empty.
     */
    private static String readLine(File file) {
        // try-with-resources closes the reader on both the success path and the exception path.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // A whitespace-only line counts as empty, so callers never get a blank name or id.
            if (line == null || line.trim().isEmpty())
                return null;
            return line.trim();
        } catch (IOException e) {
            return null;
        }
    }
}
