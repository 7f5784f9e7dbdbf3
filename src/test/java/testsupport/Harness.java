package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import com.google.android.material.navigation.NavigationView;
import com.talnevan.app.R;
import android.app.Application;
import androidx.core.content.FileProvider;

import app.battery2.VinLicense;
import app.ecu.VehicleDataReader;
import app.obd.probe.ObdConnection;
import app.obd.probe.ObdInitializer;
import app.obd.probe.VehicleGenerationDetector;
import app.obd.probe.VinReader;
import com.talnevan.app.MainActivity;
import elm327.Car;
import elm327.Elm327Stub;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import obd.CommandRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Shared by the tests: the adapter stand-in on loopback, the connection chain, the started app. */
public final class Harness {

    private static final List<ServerSocket> servers = new ArrayList<>();

    private Harness() {
    }

    /** The flags a fresh process starts with. */
    public static void resetConnection() throws IOException {
        ObdConnection.getInstance().closeConnections();
        ObdConnection.resetFlags();
        ObdConnection.protocol = "";
        ObdConnection.vin = "";
        ObdConnection.responseDelay = 0;
        ObdConnection.initialized = false;
        ObdConnection.autoReconnect = true;
        ObdConnection.connecting = false;
        ObdConnection.modeSet = false;
        ObdConnection.canFlowing = false;
        ObdConnection.errorMessage = "";
        ObdConnection.blockCount = 0x0e;
        ObdConnection.bladeCount = 0x1c;
        ObdConnection.fanSpeed = -1;
        ObdConnection.cellWidths = new int[21];
        ObdConnection.adapter = null;
        ObdConnection.connectionType = 0;
    }

    /** Starts a stand-in for the car in the file, listening on a free loopback port. */
    public static Elm327Stub startAdapter(String carFile) throws IOException {
        Elm327Stub adapter = new Elm327Stub(new Car(carFile));
        servers.add(adapter.listen(0));
        return adapter;
    }

    public static int port() {
        return servers.get(servers.size() - 1).getLocalPort();
    }

    /** Opens the WiFi socket to the last stand-in, as the WiFi tab does. */
    public static void openWifi() throws IOException {
        ObdConnection.wifiSocket = new Socket(InetAddress.getLoopbackAddress(), port());
        ObdConnection.connectionType = 1;
    }

    /**
     * A connected car: the stand-in, the socket, and the chain the connect screens run
     * (initialize, VIN, generation, licence), then the reader the monitor polls.
     */
    public static Elm327Stub connectCar(String carFile) throws Exception {
        resetConnection();
        Elm327Stub adapter = startAdapter(carFile);
        openWifi();
        ObdConnection connection = ObdConnection.getInstance();
        CommandRunner runner = new CommandRunner("");
        VehicleGenerationDetector detector = new VehicleGenerationDetector();
        if (!ObdInitializer.initialize(runner, connection) || !VinReader.readVin(runner, connection)
                || !detector.tryDetect(runner, connection) || !detector.detect(runner, connection))
            throw new IllegalStateException(ObdConnection.errorMessage);
        ObdConnection.autoReconnect = detector.isObd2Responsive(runner, connection);
        ObdConnection.connecting = VinLicense.checkVin(connection.getVin(), connection);
        ObdConnection.adapter = new VehicleDataReader();
        return adapter;
    }

    /** MainActivity started with the Bluetooth permissions granted. */
    public static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * FileProvider keeps the roots it has read in a static cache, but every test has its own files
     * directory: forget them, so a saved screenshot gets a content Uri in this test too.
     */
    public static void forgetFileRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Picks a drawer item, as a tap on it does. */
    public static void open(MainActivity activity, int menuId) {
        activity.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(menuId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen in the content frame. */
    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static void closeAll() throws IOException {
        ObdConnection.getInstance().closeConnections();
        for (ServerSocket server : servers)
            server.close();
        servers.clear();
    }
}
