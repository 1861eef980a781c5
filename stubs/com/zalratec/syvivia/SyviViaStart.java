/*
 * The start under Robolectric, which stands in for Android here: opens SyviViaDemo with the
 * reader stand-in plugged in and permission granted, swipes the tracks given as -Dtrack1,
 * -Dtrack2 and -Dtrack3 (the stand-in does not encrypt: its encrypted tracks carry the tracks' own
 * bytes), sends the hex command given as -Dcommand, prints the status line and the card-data field
 * after each step, and closes the screen. Its name keeps it out of surefire's
 * default includes; the README gives the command.
 */
package com.zalratec.syvivia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyviViaStart {

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void run() throws InterruptedException {
        CardReaderStandIn.plugIn();
        ActivityController<SyviViaDemo> controller = Robolectric.buildActivity(SyviViaDemo.class).setup();
        SyviViaDemo screen = controller.get();
        TextView status = screen.findViewById(R.id.textview_app_status);
        TextView cardData = screen.findViewById(R.id.edittext_carddata);
        idleUntil(() -> status.getText().toString().equals(screen.getString(R.string.status_device_connected)));
        print("open", status, cardData);

        String[] tracks = {System.getProperty("track1", ""), System.getProperty("track2", ""), System.getProperty("track3", "")};
        byte[][] clear = new byte[3][];
        for (int i = 0; i < 3; i++) {
            clear[i] = tracks[i].getBytes(StandardCharsets.US_ASCII);
        }
        CardReaderStandIn.swipe(CardReaderStandIn.report(tracks, clear, new byte[4], "STAND-IN",
                new byte[2], new byte[10], new byte[8]));
        idleUntil(() -> !status.getText().toString().equals(screen.getString(R.string.status_device_connected))
                && !status.getText().toString().equals(screen.getString(R.string.status_processing_card)));
        print("swipe", status, cardData);

        ((TextView) screen.findViewById(R.id.edittext_command)).setText(System.getProperty("command", ""));
        screen.findViewById(R.id.imagebutton_sendcommand).performClick();
        print("command", status, cardData);

        controller.pause().stop().destroy();
        print("closed", status, cardData);
    }

    private static void print(String step, TextView status, TextView cardData) {
        System.out.println("== " + step + "\nstatus: " + status.getText() + "\n" + cardData.getText());
    }
}
