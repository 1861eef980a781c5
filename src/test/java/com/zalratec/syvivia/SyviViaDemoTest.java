package com.zalratec.syvivia;

import static com.zalratec.syvivia.SyviViaStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.syvivia.mobile.android.libDynamag.MagTeklibDynamag;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyviViaDemoTest {

    private ActivityController<SyviViaDemo> controller;
    private SyviViaDemo screen;

    private void open() {
        // setup() runs create, start and resume, so the activity has already gone through onResume
        // when this returns.
        controller = Robolectric.buildActivity(SyviViaDemo.class).setup();
        screen = controller.get();
    }

    private void openConnected() throws InterruptedException {
        CardReaderStandIn.plugIn();
        open();
        // Fails the test at once if the connected status and its green background do not appear
        // within idleUntil's five seconds.
        assertTrue(status(R.string.status_device_connected, Color.GREEN));
    }

    @After
    public void close() {
        CardReaderStandIn.refusePermission = false;
        CardReaderStandIn.busy = false;
        if (controller != null) {
            // Pausing, stopping and destroying closes the reader so that no reader thread carries
            // into the next test.
            controller.pause().stop().destroy();
        }
    }

    private TextView view(int id) {
        return screen.findViewById(id);
    }

    private boolean reader() {
        // The private field is read by name, so renaming it in SyviViaDemo breaks these tests only
        // at run time.
        return ReflectionHelpers.<MagTeklibDynamag>getField(screen, "mMagTeklibDynamag").isDeviceConnected();
    }

    private boolean status(int text, int color) throws InterruptedException {
        // Returns false if either the text or the background colour never matches within the
        // limit. The cast assumes the background is a ColorDrawable.
        return idleUntil(() -> view(R.id.textview_app_status).getText().toString().equals(screen.getString(text))
                && ((ColorDrawable) view(R.id.textview_app_status).getBackground()).getColor() == color);
    }

    private static boolean readerThreadAlive() {
        // The reader thread is found by any stack frame in MagTeklibDynamag.run, since the test
        // holds no reference to the thread itself.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(MagTeklibDynamag.class.getName()) && frame.getMethodName().equals("run")));
    }

    private static byte[] card(String track2) {
        // Track 3 and its encrypted form are empty. The encrypted tracks A1 02 and B3, MagnePrint
        // status 00 00 10 02, encryption status 01 02 and the ten KSN bytes appear on screen as
        // A102, B3, 00001002, 0201 and 90010203040506070809.
        return CardReaderStandIn.report(new String[] {"%B4111^DOE/J^2512?", track2, ""},
                new byte[][] {{(byte) 0xA1, 0x02}, {(byte) 0xB3}, {}}, new byte[] {0, 0, 0x10, 0x02},
                "B0A1C2D3", new byte[] {0x01, 0x02}, new byte[] {(byte) 0x90, 1, 2, 3, 4, 5, 6, 7, 8, 9},
                new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
    }

    @Test
    public void openShowsInitializingOnYellow() throws InterruptedException {
        open();
        // No reader is plugged in here, so the screen stays in its initial state.
        assertTrue(status(R.string.status_initializing, Color.YELLOW));
    }

    @Test
    public void clearEmptiesBothFields() {
        open();
        view(R.id.edittext_command).setText("0302AABB");
        view(R.id.edittext_carddata).setText("card");
        screen.findViewById(R.id.imagebutton_clear).performClick();
        assertEquals("", view(R.id.edittext_command).getText().toString());
        assertEquals("", view(R.id.edittext_carddata).getText().toString());
    }

    @Test
    public void menuScanDoesNothingAndExitFinishes() {
        open();
        RoboMenu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertEquals("Scan Exit", menu.findItem(R.id.scan).getTitle() + " " + menu.findItem(R.id.exit).getTitle());
        // Scan is handled, returning true, but leaves the activity running.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.scan)));
        assertFalse(screen.isFinishing());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.exit)));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void grantedPermissionConnectsOnResume() throws InterruptedException {
        openConnected();
        assertTrue(reader());
    }

    @Test
    public void refusedPermissionShowsDenied() throws InterruptedException {
        CardReaderStandIn.refusePermission = true;
        CardReaderStandIn.plugIn();
        open();
        assertTrue(status(R.string.status_device_connected_permission_denied, Color.RED));
        assertFalse(reader());
    }

    @Test
    public void busyReaderShowsFailureAndResumeRetries() throws InterruptedException {
        CardReaderStandIn.busy = true;
        CardReaderStandIn.plugIn();
        open();
        assertTrue(status(R.string.status_device_connected_fail, Color.RED));
        assertFalse(reader());
        CardReaderStandIn.busy = false;
        controller.pause().stop().restart().resume();
        assertTrue(status(R.string.status_device_connected, Color.GREEN));
    }

    @Test
    public void plugInWhileOpenConnectsAndUnplugDisconnects() throws InterruptedException {
        open();
        // Plugging in after the screen is up sends the attach broadcast, which alone must start
        // the connection.
        CardReaderStandIn.plugIn();
        assertTrue(status(R.string.status_device_connected, Color.GREEN));
        CardReaderStandIn.unplug();
        assertTrue(status(R.string.status_device_disconnected, Color.RED));
        assertFalse(reader());
        // Unplugging must also end the reader thread, not just change the status.
        assertTrue(idleUntil(() -> !readerThreadAlive()));
    }

    @Test
    public void swipeShowsDecodedFields() throws InterruptedException {
        openConnected();
        byte[] report = card(";4111=2512?");
        // Byte 348 is the MagnePrint length, which report() leaves at 0. The 128 bytes of 5A fill
        // offsets 349 to 476, just before the serial at 477, and show as 256 hex characters.
        report[348] = (byte) 128;
        Arrays.fill(report, 349, 477, (byte) 0x5A);
        CardReaderStandIn.swipe(report);
        assertTrue(status(R.string.status_default, Color.GREEN));
        // The empty track 3 produces no Track3 entries, and the hex fields print without
        // separators.
        assertEquals("Encrypt.Status:\n0201\n\nEncrypted.Track1:\nA102\n\nEncrypted.Track2:\nB3\n\n"
                + "Masked.Track1:\n%B4111^DOE/J^2512\n\nMasked.Track2:\n;4111=2512\n\nDevice.Serial:\nB0A1C2D3\n\n"
                + "Key.Serial (KSN):\n90010203040506070809\n\nMagnePrint.Status:\n00001002\n\nMagnePrint.Data:\n" + "5A".repeat(128) + "\n\n",
                view(R.id.edittext_carddata).getText().toString());
    }

    @Test
    public void failedTrack2ShowsReadError() throws InterruptedException {
        openConnected();
        for (String track2 : new String[] {";E?", ""}) {
            // Remembering the last dialog lets the wait below detect a new one, since the first
            // pass's dialog is still the latest at the start of the second.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // A malformed and an empty track 2 must both be rejected.
            CardReaderStandIn.swipe(card(track2));
            assertTrue(track2, idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
            assertEquals("Card Read Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(status(R.string.status_card_read_failed, Color.RED));
            assertEquals("", view(R.id.edittext_carddata).getText().toString());
        }
    }

    @Test
    public void sendShowsReplyAndFFForOddLength() throws InterruptedException {
        openConnected();
        view(R.id.edittext_command).setText("0302AABB");
        screen.findViewById(R.id.imagebutton_sendcommand).performClick();
        assertEquals("Result.Code: (Hex)\n03\n\nData.Length: (Hex)\n02\n\nData: (Hex)\nAA BB \n\n",
                view(R.id.edittext_carddata).getText().toString());
        // Three hex digits cannot form whole bytes, so only the FF result code is shown.
        view(R.id.edittext_command).setText("030");
        screen.findViewById(R.id.imagebutton_sendcommand).performClick();
        assertEquals("Result.Code: (Hex)\nFF\n\n", view(R.id.edittext_carddata).getText().toString());
        CardReaderStandIn.unplug();
        assertTrue(status(R.string.status_device_disconnected, Color.RED));
        view(R.id.edittext_command).setText("0302AABB");
        // Once the reader is disconnected, sending gives the same FF as a malformed command.
        screen.findViewById(R.id.imagebutton_sendcommand).performClick();
        assertEquals("Result.Code: (Hex)\nFF\n\n", view(R.id.edittext_carddata).getText().toString());
    }

    @Test
    public void stopClosesReaderAndResumeReconnects() throws InterruptedException {
        openConnected();
        controller.pause().stop();
        // Stopping closes the reader and ends its thread. Restart and resume then reconnect, and
        // because that finishes asynchronously it is polled.
        assertFalse(reader());
        assertTrue(idleUntil(() -> !readerThreadAlive()));
        controller.restart().resume();
        assertTrue(idleUntil(this::reader));
    }
}
