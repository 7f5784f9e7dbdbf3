/*
 * Robolectric tests that connect the app to an Elm327Stub car over each tab of the start screen
 * and then check the gate in front of Health and Test. The Bluetooth tab is served by a daemon
 * thread that waits for the app's RFCOMM socket and feeds the stub through its shadow's pipes; the
 * WiFi tab dials a local TCP port. Background work is waited for by waitFor, which advances the
 * main looper while real time passes. Each test clears the connection and preferences first, and
 * close tears down the activity, the Bluetooth pipe and the Harness's resources.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import app.obd.probe.ObdConnection;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.navigation.NavigationView;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import elm327.Car;
import elm327.Elm327Stub;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Harness;

/** The two connect tabs, each through the adapter stand-in, and the Health/Test gate after a connect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    /**
     * volatile because the serving thread sets it while the test thread reads it in close.
     */
    private volatile ShadowBluetoothSocket socket;

    @Before
    public void fresh() throws Exception {
        Harness.resetConnection();
        SPUtils.getInstance().clear();
    }

    @After
    public void close() throws Exception {
        if (app != null) {
            ObdConnection.connectedFlag = true;
            app.pause().stop().destroy();
        }
        if (socket != null)
            socket.getOutputStreamSink().close();
        Harness.closeAll();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the main looper 20 ms and sleeps 10 ms of real time for the connecting
        // threads, at most 500 rounds; the check after the loop fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void start() {
        app = Harness.startApp();
        activity = app.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private TextView status() {
        return (TextView) ((ViewGroup) activity.findViewById(R.id.ActionButton)).getChildAt(0);
    }

    /** The paired adapter "OBDII"; the stand-in serves the RFCOMM socket's pipes once the app creates it. */
    private Elm327Stub pairAdapter(String carFile) throws IOException {
        Elm327Stub adapter = new Elm327Stub(new Car(carFile));
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The device is named OBDII, the adapter enabled and the device bonded, so the Bluetooth
        // tab lists exactly this one.
        BluetoothDevice device = bluetooth.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setBondedDevices(Set.of(device));
        Thread serving = new Thread(() -> {
            try {
                // Polls every 10 ms, up to about 10 s, for the socket the app creates when the
                // device is picked; an interrupt ends the thread without serving.
                for (int i = 0; i < 1000 && ObdConnection.bluetoothSocket == null; i++)
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            socket = shadowOf(ObdConnection.bluetoothSocket);
            // The stub reads what the app writes from the output sink and answers through the
            // input feeder.
            adapter.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        });
        serving.setDaemon(true);
        serving.start();
        return adapter;
    }

    private void connectBluetooth() throws InterruptedException {
        start();
        ListView devices = activity.findViewById(R.id.device_list);
        assertEquals(1, devices.getAdapter().getCount());
        // Clicking the only row starts the Bluetooth connect; the monitor screen appearing marks
        // it done.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        waitFor(() -> shown() instanceof BatteryMonitorFragment);
    }

    private void assertConnected(Car car) {
        assertEquals(car.generation, ObdConnection.protocol);
        assertEquals(car.blocks, ObdConnection.blockCount);
        assertEquals(car.vin, ObdConnection.getInstance().getVin());
    }

    private void openFromDrawer(int item) {
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        // Returns the shown alert's message and dismisses it after reading, so the alert does not
        // stay over the screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void bluetoothTabConnectsThePairedAdapterAndTheGateFollowsPurchaseAndLicence() throws Exception {
        Elm327Stub adapter = pairAdapter("stubs/elm327/gen2.properties");
        connectBluetooth();
        assertConnected(adapter.car);
        assertEquals("OBDII", status().getText().toString());
        assertEquals(Color.GREEN, status().getCurrentTextColor());
        assertEquals(adapter.car.vin, SPUtils.getInstance().getString("VIN1"));

        openFromDrawer(R.id.menuHealth);
        // Without modeSet, the Health gate answers with a dialog naming the Personal package and
        // the monitor stays shown; with it set, Test opens.
        assertTrue(latestDialogMessage().contains("Personal package"));
        assertTrue(shown() instanceof BatteryMonitorFragment);
        ObdConnection.modeSet = true;
        openFromDrawer(R.id.menuTest);
        assertTrue(shown() instanceof BatteryTestFragment);
    }

    @Test
    public void withThreeOtherCarsLicensedTheGateAsksForTheRepairShopPackage() throws Exception {
        // Three VINs already saved under VIN1 to VIN3, none of them this car's, lead the gate to
        // report 3 used up even with modeSet on.
        SPUtils.getInstance().put("VIN1", "OTHERCAR000000001");
        SPUtils.getInstance().put("VIN2", "OTHERCAR000000002");
        SPUtils.getInstance().put("VIN3", "OTHERCAR000000003");
        ObdConnection.modeSet = true;
        pairAdapter("stubs/elm327/gen4.properties");
        connectBluetooth();
        openFromDrawer(R.id.menuHealth);
        assertTrue(latestDialogMessage().contains("used up 3"));
        assertTrue(shown() instanceof BatteryMonitorFragment);
    }

    @Test
    public void wifiTabConnectsToTheTypedAddressAndReportsFailures() throws Exception {
        start();
        TextView ip = activity.findViewById(R.id.wifiIp);
        TextView port = activity.findViewById(R.id.wifiPort);
        View connect = activity.findViewById(R.id.connectWifiButton);
        ip.setText("127.0.0.1");

        // A port that is not a number fails after a single idle of the main looper.
        port.setText("35x");
        connect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection to OBD2 WiFi failed.", status().getText().toString());

        // Binding port 0 and then closing the socket leaves a free local port with nothing
        // listening, so the connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        port.setText(String.valueOf(closed.getLocalPort()));
        // The status is emptied so that the failure text asserted next must come from this second
        // attempt.
        status().setText("");
        connect.performClick();
        // The connect runs off the main thread; the latest dialog closing marks its end, and the
        // start screen stays shown.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ObdConnection.errorMessage, ObdConnection.errorMessage.contains("refused"));
        assertEquals("Connection to OBD2 WiFi failed.", status().getText().toString());
        assertTrue(shown() instanceof StartFragment);

        Elm327Stub adapter = Harness.startAdapter("stubs/elm327/gen4.properties");
        port.setText(String.valueOf(Harness.port()));
        connect.performClick();
        waitFor(() -> shown() instanceof BatteryMonitorFragment);
        assertConnected(adapter.car);
        assertEquals("OBD2 WiFi", status().getText().toString());
        assertEquals(adapter.car.vin, SPUtils.getInstance().getString("VIN1"));

        // a dropped link: the monitor's poll reconnects to the same address
        Socket first = ObdConnection.wifiSocket;
        first.close();
        // Waits for a new, connected socket to replace the closed one.
        waitFor(() -> ObdConnection.wifiSocket != first && ObdConnection.wifiSocket.isConnected());
    }

    @Test
    public void aPhoneWithoutBluetoothStillOpensTheStartScreen() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertTrue(shown() instanceof StartFragment);
    }

    @Test
    public void leavingTheAppWhileTheWifiTabConnectsEndsTheAttemptQuietly() throws Exception {
        start();
        ((TextView) activity.findViewById(R.id.wifiIp)).setText("127.0.0.1");
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ((TextView) activity.findViewById(R.id.wifiPort)).setText(String.valueOf(closed.getLocalPort()));
        activity.findViewById(R.id.connectWifiButton).performClick();
        // The activity is destroyed while the refused connect may still be running; app is set to
        // null so close does not tear it down twice.
        app.pause().stop().destroy();
        app = null;
        // The attempt's end shows as the status text going back to WiFi OBD2.
        waitFor(() -> status().getText().toString().equals("WiFi OBD2"));
    }
}
