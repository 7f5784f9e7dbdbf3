/*
 * Runs the connect-time vehicle checks against replies queued in a Robolectric shadow Bluetooth
 * socket held in the static GlobalInstance.socket. Each test queues every reply before the check
 * runs, in the order the requests go out. The checks leave their findings in GlobalInstance's
 * static fields, which the @After method clears for the next test.
 */
package com.talnevan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import com.talnevan.obd.TalnevanBaseCmd;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connect checks on short or unexpected adapter replies. */
@RunWith(RobolectricTestRunner.class)
public class VehicleChecksTest {

    private final TalnevanBaseCmd cmd = new TalnevanBaseCmd("");

    /** A socket with the adapter's replies to the next requests already waiting in it. */
    private static void replies(String... texts) throws IOException {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // The socket goes into the shared static field the checks read from, and each queued reply
        // gets the "\r\r>" end so it is taken as one answer.
        GlobalInstance.socket = bluetooth.getRemoteDevice("00:1D:A5:68:98:8B").createInsecureRfcommSocketToServiceRecord(GlobalInstance.myUUID);
        for (String text : texts)
            shadowOf(GlobalInstance.socket).getInputStreamFeeder().write((text + "\r\r>").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Each character becomes two uppercase hex digits, e.g. "ZV" gives "5A56", the form an ASCII
     * field takes in a reply.
     */
    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray())
            out.append(String.format("%02X", (int) c));
        return out.toString();
    }

    @After
    public void reset() {
        GlobalInstance.socket = null;
        GlobalInstance.vehicleGeneration = "";
        GlobalInstance.obdResponseDelay = 0;
    }

    @Test
    public void aShortVehicleCodeReplyGivesNoCodeAndTheBatteryCheckGoesOn() throws Exception {
        GlobalInstance.vehicleGeneration = "Gen3";
        // The model-code reply carries only seven characters and the battery reply fourteen 0x3A
        // bytes; the check still passes, records NOCODE and counts 14 blocks.
        replies("OK", "61C1" + hex("ZVW30XX"), "OK", "6195" + "3A".repeat(14));

        assertTrue(new CheckBattCmd().checkCmd(cmd, GlobalInstance.getInstance()));
        assertEquals("Gen3,NOCODE", GlobalInstance.modelAndEngineCode);
        assertEquals(14, GlobalInstance.numOfBlocks);
    }

    @Test
    public void aGen4WithoutATrimReplyKeepsTheLowerTrim() throws Exception {
        // Replies alternate OK with an answer, and only one answer carries data; with no data
        // after it, the check settles on Gen4 and the higher-trim flag stays false.
        replies("OK", "NO DATA", "OK", "NO DATA", "OK", "NO DATA", "OK", "6218093FFF", "OK", "NO DATA");

        assertTrue(new CheckBattCmd().checkGen(cmd, GlobalInstance.getInstance()));
        assertEquals("Gen4", GlobalInstance.vehicleGeneration);
        assertFalse(GlobalInstance.isGen4HigherTrim);
    }
}
