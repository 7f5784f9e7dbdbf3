/*
 * Each test points ObdConnection at an Elm327Stub car, usually over a loopback Wi-Fi socket opened
 * by Harness, and drives the probe classes in the order runChain fixes. That order is initialize,
 * read the VIN, detect the generation, detect fully, then license the VIN. assertReadings checks
 * one VehicleDataReader refresh against the stub car's figures. The fault-code read is checked
 * through the string it returns. VIN licences are kept through SPUtils, so the tests that need a
 * free slot clear it first. Connection state sits in static ObdConnection fields, so each test
 * resets it and Harness closes everything after.
 */
package app.obd.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;
import app.battery2.VinLicense;
import app.ecu.VehicleDataReader;
import com.blankj.utilcode.util.SPUtils;
import elm327.Car;
import elm327.Elm327Stub;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import obd.CommandRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import testsupport.Harness;

/**
 * The connection chain as the connect screens run it (initialize, VIN, generation, licence,
 * readings, fault codes), over a loopback socket to the adapter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionChainTest {

    /**
     * The stub behind the socket; tests read its car's figures and the requests it logged.
     */
    private Elm327Stub adapter;
    private final ObdConnection connection = ObdConnection.getInstance();

    /**
     * Resets the connection, starts the stub playing the car described in carFile, then opens the
     * Wi-Fi socket to it.
     */
    private void open(String carFile) throws Exception {
        Harness.resetConnection();
        adapter = Harness.startAdapter(carFile);
        Harness.openWifi();
    }

    @After
    public void close() throws Exception {
        Harness.closeAll();
    }

    private void runChain(String generation) throws Exception {
        CommandRunner runner = new CommandRunner("");
        VehicleGenerationDetector detector = new VehicleGenerationDetector();
        // Uses ObdConnection.errorMessage as the failure text, so a failing step shows the error
        // the connection recorded.
        assertTrue(ObdConnection.errorMessage, ObdInitializer.initialize(runner, connection));
        assertTrue(VinReader.readVin(runner, connection));
        assertEquals(adapter.car.vin, connection.getVin());
        // tryDetect sets ObdConnection.protocol to the generation it finds; this is checked before
        // detect runs and fills in the block count.
        assertTrue(ObdConnection.errorMessage, detector.tryDetect(runner, connection));
        assertEquals(generation, ObdConnection.protocol);
        assertTrue(ObdConnection.errorMessage, detector.detect(runner, connection));
        // Kept for the callers: the Gen2 test expects true and the Gen4 test expects false.
        ObdConnection.autoReconnect = detector.isObd2Responsive(runner, connection);
        assertEquals(adapter.car.blocks, ObdConnection.blockCount);
        // Takes a licence slot for this VIN; the tests that run the chain clear SPUtils first so
        // that a slot is free.
        assertTrue(VinLicense.checkVin(connection.getVin(), connection));
    }

    /**
     * Registers the reader as ObdConnection.adapter before the refresh. The readings are then
     * compared with tolerances: block voltages within 0.005, state of charge within 0.4, pack
     * current within 0.2.
     */
    private void assertReadings() throws Exception {
        VehicleDataReader reader = new VehicleDataReader();
        ObdConnection.adapter = reader;
        reader.refresh();
        List<?> volts = reader.getPrimaryValues();
        assertEquals(adapter.car.blocks, volts.size());
        for (int i = 0; i < volts.size(); i++)
            assertEquals(adapter.car.blockVoltages[i], (Float) volts.get(i), 0.005);
        // Only the count of paging values is checked, one per stub resistance.
        assertEquals(adapter.car.resistances.length, reader.getPagingValues().size());
        assertEquals(adapter.car.soc, (Float) reader.getSocAndDeltaSoc().get(0), 0.4);
        assertEquals(adapter.car.current, reader.getPackCurrent(), 0.2);
    }

    @Test
    public void gen2CarThroughTheWholeChain() throws Exception {
        SPUtils.getInstance().clear();
        open("stubs/elm327/gen2.properties");
        runChain("Gen2");
        assertTrue("multi-PID replies in time", ObdConnection.autoReconnect);
        assertReadings();
        assertEquals("P0A80, P3000", BatteryReader.readBatteryInfo(connection));
    }

    @Test
    public void gen4CarThroughTheWholeChain() throws Exception {
        SPUtils.getInstance().clear();
        open("stubs/elm327/gen4.properties");
        runChain("Gen4");
        assertFalse(ObdConnection.autoReconnect);
        assertReadings();
        assertTrue(BatteryReader.readBatteryInfo(connection).contains("P0A7F"));
    }

    @Test
    public void aCarAnsweringNoProbeIsTriedInGenerationOrder() throws Exception {
        open("stubs/elm327/gen2.properties");
        // After a normal initialization, the stub answers none of the generation probes, so
        // detection must fail after trying each one.
        adapter.car.generation = "none";
        CommandRunner runner = new CommandRunner("");
        assertTrue(ObdInitializer.initialize(runner, connection));
        assertFalse(new VehicleGenerationDetector().tryDetect(runner, connection));
        List<String> probes = new ArrayList<>();
        // Requests are logged as header:request; AT commands are dropped, which leaves only the
        // probes in the order they were sent.
        for (String request : adapter.requests)
            if (!request.contains(":AT"))
                probes.add(request);
        // The first six probes, header and request, must come in exactly this order.
        assertEquals(List.of("7E2:2181", "7E3:21CE", "7E2:21CE", "7D2:221809", "747:221F9A", "84D5F1:01A4"),
                probes.subList(0, 6));
    }

    @Test
    public void threeVinsTakeTheSlotsAndAFourthIsRefused() {
        SPUtils.getInstance().clear();
        assertTrue(VinLicense.checkVin("VIN0000000000001", connection));
        assertTrue(VinLicense.checkVin("VIN0000000000002", connection));
        assertTrue(VinLicense.checkVin("VIN0000000000003", connection));
        // Three different VINs fill the three slots, so a fourth new VIN is refused.
        assertFalse(VinLicense.checkVin("VIN0000000000004", connection));
        // An already licensed VIN in lower case still passes, so the match ignores case; an empty
        // VIN is refused.
        assertTrue(VinLicense.checkVin("vin0000000000002", connection));
        assertFalse(VinLicense.checkVin("", connection));
    }

    @Test
    public void aShortVehicleCodeReadsAsNoCode() throws Exception {
        Harness.resetConnection();
        // This car answers request 21C1 with ten data bytes after the 61C1 marker, too short for a
        // vehicle code; every other request goes to the Gen2 car.
        Elm327Stub stub = new Elm327Stub(new Car("stubs/elm327/gen2.properties") {
            @Override
            public synchronized String respond(String header, String req) {
                return req.equals("21C1") ? "61C14E485732305858314E5A" : super.respond(header, req);
            }
        });
        // Listens on a port the system picks, and closes the server when the block ends; the
        // socket is connected by hand here in place of Harness.openWifi.
        try (ServerSocket server = stub.listen(0)) {
            ObdConnection.wifiSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            ObdConnection.connectionType = 1;
            CommandRunner runner = new CommandRunner("");
            VehicleGenerationDetector detector = new VehicleGenerationDetector();
            assertTrue(ObdInitializer.initialize(runner, connection));
            assertTrue(detector.tryDetect(runner, connection));
            assertTrue(detector.detect(runner, connection));
            // Detection still gives Gen2 with 14 blocks, but the status marks that no vehicle code
            // was read.
            assertEquals("Gen2,NOCODE", ObdConnection.lastStatus);
            assertEquals(14, ObdConnection.blockCount);
        }
    }

    @Test
    public void aConnectedBluetoothAdapterReconnects() throws Exception {
        Harness.resetConnection();
        // Uses Robolectric's default Bluetooth adapter, enabled, with a fixed device address; no
        // stub car sits behind this connection.
        ObdConnection.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ObdConnection.bluetoothAdapter).setEnabled(true);
        ObdConnection.bluetoothAddress = "00:1D:A5:68:98:8B";
        ObdSocketConnector.connect(connection);
        assertTrue(connection.isConnected());
        // The second connect runs while the first connection is still open.
        ObdSocketConnector.connect(connection);
        assertTrue(connection.isConnected());
        // The serial port service's socket again, not the channel-1 fallback after a failed connect.
        assertEquals(new ParcelUuid(ObdConnection.sppUuid), ReflectionHelpers.getField(ObdConnection.bluetoothSocket, "mUuid"));
    }
}
