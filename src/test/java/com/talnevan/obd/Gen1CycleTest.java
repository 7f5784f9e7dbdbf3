/*
 * Runs one Gen1 InfoCenter cycle on a Robolectric Bluetooth socket whose input already holds every
 * reply the cycle reads, queued in request order. The only reply carrying data is the one for
 * 01AD, so the test checks that this last voltage address adds exactly one block to the list.
 */
package com.talnevan.obd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import com.talnevan.obd.Toyota.InfoCenter;
import com.talnevan.services.GlobalInstance;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Gen1 cycle over a Bluetooth socket with the adapter's replies already waiting in it. */
@RunWith(RobolectricTestRunner.class)
public class Gen1CycleTest {

    @After
    public void reset() {
        // Clears the shared socket and generation so that other tests start without them.
        GlobalInstance.socket = null;
        GlobalInstance.vehicleGeneration = "";
    }

    @Test
    public void theLastVoltageAddressGivesItsOneBlock() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // An insecure RFCOMM socket to a fixed address; nothing serves it, so all its replies are
        // written in ahead of time.
        GlobalInstance.socket = bluetooth.getRemoteDevice("00:1D:A5:68:98:8B").createInsecureRfcommSocketToServiceRecord(GlobalInstance.myUUID);
        GlobalInstance.vehicleGeneration = "Gen1";
        // setup and header, nine two-block addresses, 01AD, five IR addresses, four reads, header, three reads
        StringBuilder replies = new StringBuilder("OK\r\r>".repeat(6)).append("NO DATA\r\r>".repeat(9)).append("41AD0640\r\r>")
                .append("NO DATA\r\r>".repeat(9)).append("OK\r\r>").append("NO DATA\r\r>".repeat(3));
        shadowOf(GlobalInstance.socket).getInputStreamFeeder().write(replies.toString().getBytes(StandardCharsets.US_ASCII));
        InfoCenter info = new InfoCenter(GlobalInstance.socket);

        info.run(GlobalInstance.socket);

        List<Float> voltages = info.getVoltages();
        // There are 19 voltages: 18 from the nine two-block addresses and one from 01AD, whose
        // block is the last one and is expected to read 16.0.
        assertEquals(19, voltages.size());
        assertEquals(16.0f, voltages.get(18), 0.001f);
    }
}
