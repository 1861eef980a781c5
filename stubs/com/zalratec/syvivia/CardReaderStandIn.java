/*
 * Stand-in for the USB magnetic-stripe card reader (vendor 0x0801, product 0x0011), a device that
 * is not rebuilt here. Robolectric's USB shadows are the USB host; this class, listed under
 * shadows= in robolectric.properties, extends ShadowUsbManager with the system's answer to
 * requestPermission, and its static calls plug the reader in, swipe a card and unplug it.
 * A swipe is the 856-byte report that the library's reader thread reads, written into the
 * connection the library opened. Commands are not interpreted: Robolectric's controlTransfer
 * leaves the 48-byte buffer as sent, so the reader's reply to a command is the command's own
 * bytes. That is this stand-in's answer.
 */
package com.zalratec.syvivia;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class CardReaderStandIn extends ShadowUsbManager {

    /** When set, the system refuses the reader's permission request; Robolectric does not reset it. */
    public static boolean refusePermission;

    /** When set, another driver holds the reader, so the system cannot open it; Robolectric does not reset it. */
    public static boolean busy;

    private static UsbDevice device;
    private static UsbDeviceConnection connection;

    /** The user's answer, sent back through the PendingIntent that the caller handed in. */
    @Implementation
    protected void requestPermission(UsbDevice usbDevice, PendingIntent pi) throws PendingIntent.CanceledException {
        if (!refusePermission) {
            grantPermission(usbDevice);
        }
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, !refusePermission));
    }

    /** Keeps the connection that the library opens, so that a swipe can be written into it. */
    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice usbDevice) {
        connection = busy ? null : super.openDevice(usbDevice);
        return connection;
    }

    /** One HID interface with one interrupt IN endpoint, as the library expects. */
    public static void plugIn() {
        UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface intf = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new Parcelable[] {endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0801, 0x0011, 0, 0, 0, null, "card reader",
                "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        usbManager().addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public static void unplug() {
        usbManager().removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /**
     * Builds the report of one swipe. Masked tracks are ASCII in 112-byte areas at 508, 620 and
     * 732; encrypted tracks have their lengths at bytes 3, 4, 5 and their bytes at 7, 119 and 231;
     * MagnePrint status is at 344, with no MagnePrint data (its length at 348 stays 0); the serial
     * is 16 ASCII bytes at 477, the encryption status at 493 and 494, the KSN at 495 and the
     * session id at 844.
     */
    public static byte[] report(String[] maskedTracks, byte[][] encryptedTracks, byte[] magnePrintStatus,
            String serial, byte[] encryptionStatus, byte[] ksn, byte[] sessionId) {
        byte[] report = new byte[856];
        for (int i = 0; i < 3; i++) {
            put(report, 508 + 112 * i, maskedTracks[i].getBytes(StandardCharsets.US_ASCII));
            report[3 + i] = (byte) encryptedTracks[i].length;
            put(report, 7 + 112 * i, encryptedTracks[i]);
        }
        put(report, 344, magnePrintStatus);
        put(report, 477, serial.getBytes(StandardCharsets.US_ASCII));
        put(report, 493, encryptionStatus);
        put(report, 495, ksn);
        put(report, 844, sessionId);
        return report;
    }

    /** Sends a report once the library's reader thread listens on the connection. */
    public static void swipe(byte[] report) throws InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                Shadows.shadowOf(connection).writeIncomingData(report);
                return;
            } catch (IllegalStateException notListening) {
                if (tries == 100) {
                    throw notListening;
                }
                Thread.sleep(20);
            }
        }
    }

    private static void put(byte[] report, int offset, byte[] bytes) {
        System.arraycopy(bytes, 0, report, offset, bytes.length);
    }

    private static ShadowUsbManager usbManager() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
