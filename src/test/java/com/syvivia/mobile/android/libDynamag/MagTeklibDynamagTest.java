package com.syvivia.mobile.android.libDynamag;

import static com.zalratec.syvivia.SyviViaStart.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zalratec.syvivia.CardReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagTeklibDynamagTest {

    @Test
    public void sendCommandInsertsLengthByte() throws InterruptedException {
        CardReaderStandIn.plugIn();
        MagTeklibDynamag reader = new MagTeklibDynamag(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        reader.openDevice();
        assertTrue(idleUntil(reader::isDeviceConnected));
        // From 03 01 AB the library sends 03, then 02 for the two bytes after the first, then 01
        // AB, and the echoed reply shows that framing.
        assertArrayEquals(new byte[] {0x03, 0x02, 0x01, (byte) 0xAB}, reader.sendCommand("0301AB"));
        // An empty command yields the single byte FF instead of a reply.
        assertArrayEquals(new byte[] {(byte) 0xFF}, reader.sendCommand(""));
        reader.closeDevice();
    }

    @Test
    public void setCardDataSplitsFieldsAndTracks() {
        MagTeklibDynamag reader = new MagTeklibDynamag(RuntimeEnvironment.getApplication(), null);
        // The first pipe field holds all three masked tracks. The next nine give the encryption
        // status, three encrypted tracks, MagnePrint status and data, serial, session id and KSN.
        String data = "%B41^DOE?;41=25?+99|0201|E1|E2|E3|00001002|MP|SERIAL|SESSION|KSN|||0000";
        reader.setCardData(data);
        assertEquals(data, reader.getCardData());
        assertEquals("%B41^DOE?;41=25?+99", reader.getMaskedTracks());
        assertEquals("%B41^DOE", reader.getTrack1Masked());
        assertEquals(";41=25", reader.getTrack2Masked());
        assertEquals("99", reader.getTrack3Masked());
        assertEquals("0201 E1 E2 E3 00001002 MP SERIAL SESSION KSN", String.join(" ", reader.getEncryptionStatus(),
                reader.getTrack1(), reader.getTrack2(), reader.getTrack3(), reader.getMagnePrintStatus(),
                reader.getMagnePrint(), reader.getDeviceSerial(), reader.getSessionID(), reader.getKSN()));

        reader.clearCardData();
        assertEquals("", reader.getCardData());

        // With only four fields nothing is assigned, so each getter below returns an empty string
        // and the join of three gives two spaces.
        reader.setCardData("0201|E1|E2|E3");
        assertEquals("  ", String.join(" ", reader.getEncryptionStatus(), reader.getTrack1(), reader.getKSN()));
    }
}
