/*
 * Runs Toyota commands against in-memory streams: each test builds a canned adapter reply, runs a
 * command on it and checks what was parsed or sent. One test holds the TalnevanBaseCmd class lock
 * to show that a plain run waits for it, and another sets the shared static generation and
 * restores it.
 */
package com.talnevan.obd;

import static org.junit.Assert.assertEquals;

import com.talnevan.obd.Toyota.InfoCenter;
import com.talnevan.obd.Toyota.Prius.Gen4.DeltaSOCCmd;
import com.talnevan.services.GlobalInstance;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The Toyota commands over plain streams, and the demo cycle, without a device. */
public class PriusCmdTest {

    /**
     * The "\r\r>" end makes the text read as one complete adapter answer.
     */
    private static InputStream reply(String text) {
        return new ByteArrayInputStream((text + "\r\r>").getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void gen4DeltaSocReplyFillsTheDeltaSoc() throws Exception {
        DeltaSOCCmd command = new DeltaSOCCmd();

        command.run(0, reply("62180D05"), new ByteArrayOutputStream());

        assertEquals(2.5f, command.getDeltaSOC(), 0.001f);
        assertEquals(0f, command.getAmp(), 0f);
    }

    @Test
    public void aPlainRunWaitsWhileAnotherCommandHoldsTheAdapter() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SpeedBlockCmd speed = new SpeedBlockCmd(true);
        // The Runnable cannot throw checked exceptions, so failures are rethrown unchecked.
        Thread plain = new Thread(() -> {
            try {
                speed.run(reply("410D50"), sent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // While this block holds the class lock, the run writes nothing for 300 ms; leaving the
        // block lets it send "010D\r" and read 0x50 as 80.
        synchronized (TalnevanBaseCmd.class) {
            plain.start();
            plain.join(300);
            assertEquals("", sent.toString("US-ASCII"));
        }
        plain.join();

        assertEquals("010D\r", sent.toString("US-ASCII"));
        assertEquals(80f, speed.getSpeed(), 0f);
    }

    @Test
    public void aDemoGenerationReadAtRunTimeRunsTheDemo() throws Exception {
        // A new String equals "Demo" but is not the interned literal, so an identity comparison
        // would not match it.
        GlobalInstance.vehicleGeneration = new String("Demo");
        try {
            InfoCenter info = new InfoCenter(null);
            info.run(null);

            assertEquals(14, info.getVoltages().size());
        } finally {
            GlobalInstance.vehicleGeneration = "";
        }
    }
}
