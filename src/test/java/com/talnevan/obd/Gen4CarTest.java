/*
 * Runs an InfoCenter cycle and an InfoCenterAllInOne cycle against the Gen4 stub car. A daemon
 * thread serves the car on the two pipes of a Robolectric Bluetooth socket. Shared GlobalInstance
 * fields (socket, generation, higher trim, metric units) are set before each test, and all but the
 * units are cleared after it.
 */
package com.talnevan.obd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import com.talnevan.obd.Toyota.InfoCenter;
import com.talnevan.obd.Toyota.InfoCenterAllInOne;
import com.talnevan.services.GlobalInstance;
import elm327.Car;
import elm327.Elm327Stub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** One cycle of readings from the Gen4 stand-in car over a Bluetooth socket's pipes. */
@RunWith(RobolectricTestRunner.class)
public class Gen4CarTest {

    private BluetoothSocket socket;

    @Before
    public void connect() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        socket = bluetooth.getRemoteDevice("00:1D:A5:68:98:8B").createInsecureRfcommSocketToServiceRecord(GlobalInstance.myUUID);
        ShadowBluetoothSocket pipes = shadowOf(socket);
        Elm327Stub adapter = new Elm327Stub(new Car("stubs/elm327/gen4.properties"));
        // The stub reads what the code writes to the socket from its output sink and answers into
        // its input feeder; as a daemon thread it does not keep the JVM running after the tests.
        Thread serving = new Thread(() -> adapter.serve(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder()));
        serving.setDaemon(true);
        serving.start();
        GlobalInstance.socket = socket;
        GlobalInstance.vehicleGeneration = "Gen4";
        GlobalInstance.isGen4HigherTrim = true;
        GlobalInstance.getInstance().setUnitMetric(true);
        // Sends ATE0, the ELM327 command that turns echo off, through the same streams before
        // either cycle runs.
        new TalnevanBaseCmd("").runInitCheck("ATE0", socket.getInputStream(), socket.getOutputStream());
    }

    @After
    public void close() throws Exception {
        socket.close();
        // Clears the shared fields so that later tests do not inherit the Gen4 setup.
        GlobalInstance.socket = null;
        GlobalInstance.vehicleGeneration = "";
        GlobalInstance.isGen4HigherTrim = false;
    }

    @Test
    public void theChargeLimitComesFromItsOwnCommand() throws Exception {
        InfoCenter info = new InfoCenter(socket);

        info.run(socket);

        assertEquals(21.5f, info.getChargeCtl(), 0.01f);
    }

    @Test
    public void aFastCycleReadsSpeedAndRpm() throws Exception {
        // With the fast OBD flag set, the all-in-one cycle is expected to read speed 80 and RPM
        // 1600 from the stub car.
        GlobalInstance.isOBDFast = true;
        InfoCenterAllInOne info = new InfoCenterAllInOne();

        info.run();

        assertEquals(80f, info.getSpeed(), 0f);
        assertEquals(1600, info.getRPM());
    }
}
