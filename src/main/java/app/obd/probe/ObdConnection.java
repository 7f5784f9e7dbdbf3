/*
 * Keeps the state of one OBD adapter session in static fields: the link type and socket, the
 * detected protocol and VIN, response timing, and flags read elsewhere in the app. The instance
 * methods read and write those same statics, so every ObdConnection reference sees one shared
 * state, and getInstance hands out a single lazily built object. connectionType picks the link. 0
 * means the Bluetooth socket; the stream getters treat any other value as WiFi, while isConnected
 * accepts only 1 as WiFi.
 */
package app.obd.probe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import androidx.fragment.app.Fragment;

import app.battery.BatteryMonitorFragment;
import app.ecu.VehicleDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

public class ObdConnection {
    /**
     * Set once by getInstance; resetFlags does nothing while it is still null.
     */
    private static ObdConnection instance;
    public static final String[] bundleIds = {"bw_battery_bundle", "bw_battery_unlimited"};
    public static BluetoothAdapter bluetoothAdapter = null;
    public static BluetoothSocket bluetoothSocket = null;
    public static Socket wifiSocket = null;
    public static int connectionType = 0;
    /**
     * Its adapter field is the CommandRunner that BatteryReader drives, so it must be assigned
     * before any code read.
     */
    public static VehicleDataReader adapter = null;
    public static InetSocketAddress wifiAddress = null;
    public static String bluetoothAddress = null;
    public static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Selects the BatteryReader branch. "Demo" also makes isConnected return true with no socket
     * at all.
     */
    public static String protocol = "";
    public static String vin = "";
    public static String lastStatus = "";
    public static boolean connecting = false;
    /**
     * VinReader adds 100 after each reply without the VIN marker and passes the value to
     * setResponseTimeDelay. Nothing shown lowers it again.
     */
    public static long responseDelay = 0;
    public static boolean busy = false;
    /**
     * Static, yet written through instance references by ObdInitializer (the failed command),
     * ObdSocketConnector (an exception message) and VinReader. Each write replaces the previous
     * text.
     */
    public static String errorMessage = "";
    public static boolean initialized = false;
    public static boolean autoReconnect = true;
    public static int fanSpeed = -1;
    public static boolean mixedCell = false;
    public static boolean isGen4HigherTrim = false;
    public static int blockCount = 0x0e;
    public static int bladeCount = 0x1c;
    public static String lastResponse = "";
    private static Fragment fragment = null;
    public static Float voltage = 0f;
    public static boolean unitMetric = false;
    public static boolean isGen1 = false;
    public static boolean vinChecked = false;
    public static boolean ecuFound = false;
    public static boolean dtcRead = false;
    public static boolean headerSet = false;
    public static boolean isGen4 = false;
    public static boolean isGen4_5 = false;
    public static boolean spacesOff = false;
    public static boolean canFlowing = false;
    /**
     * Set by billing alone, when the personal package (bw_battery_bundle) is owned.
     */
    public static boolean modeSet = false;
    public static boolean statusFlag = false;
    public static boolean keepAlive = false;
    public static int[] cellWidths = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean connectedFlag = false;
    public static boolean demoMode = false;

    // Private constructor to prevent external instantiation
    private ObdConnection() {
        // Only getInstance constructs this, and only while instance is null. A second
        // construction from inside the class would throw.
        if (ObdConnection.instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    // Public method to provide global access to the instance
    public static ObdConnection getInstance() {
        if (instance == null) {
            instance = new ObdConnection();
        }
        return instance;
    }

    /**
     * Does nothing until getInstance has created the instance. The connection fields and voltage
     * are left as they are.
     */
    public static void resetFlags() {
        if (instance != null) {
            mixedCell = false;
            isGen4HigherTrim = false;
            isGen1 = false;
            vinChecked = false;
            ecuFound = false;
            dtcRead = false;
            headerSet = false;
            isGen4 = false;
            isGen4_5 = false;
            spacesOff = false;
        }
    }


    /**
     * The fields are nulled after closing, so the next connect builds a new Bluetooth socket
     * instead of reusing a closed one.
     */
    public void closeConnections() throws IOException {
        if (ObdConnection.bluetoothSocket != null) {
            bluetoothSocket.close();
            bluetoothSocket.close();
            bluetoothSocket.close();
            bluetoothSocket = null;
        }
        if (ObdConnection.wifiSocket != null) {
            wifiSocket.close();
            wifiSocket.close();
            wifiSocket.close();
            wifiSocket = null;
        }
    }

    /**
     * With connectionType 0, bluetoothSocket must be non-null. The method falls back to "NoDevice"
     * or "NoName" when the device or its name is missing, and any other type reports the fixed
     * text "WiFi OBD2".
     */
    public String getDeviceName() {
        if (connectionType == 0) {
            if (bluetoothSocket.getRemoteDevice() == null) {
                return "NoDevice";
            } else {
                if (bluetoothSocket.getRemoteDevice().getName() == null) {
                    return "NoName";
                } else {
                    return bluetoothSocket.getRemoteDevice().getName();
                }
            }
        } else {
            return "WiFi OBD2";
        }

    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Each call returns the stream of whichever socket is held now, so a socket that
     * ObdSocketConnector replaces is picked up on the next call.
     */
    public InputStream getInputStream() throws IOException {
        if (connectionType == 0) {
           return bluetoothSocket.getInputStream();
        } else {
            return wifiSocket.getInputStream();
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (connectionType == 0) {
            return  bluetoothSocket.getOutputStream();
        } else {
            return wifiSocket.getOutputStream();
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getVin() {
        return ObdConnection.vin;
    }

    /**
     * Exact, case-sensitive match on "Demo".
     */
    public Boolean isDemo() {
        if (ObdConnection.protocol.compareTo("Demo") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Demo counts as connected without touching a socket. For types 0 and 1 the socket must be
     * non-null, and any other type returns false. ObdSocketConnector uses this to decide whether
     * to rebuild the Bluetooth socket.
     */
    public Boolean isConnected() {
        if (isDemo()) {
            return true;
        } else {
            if (connectionType == 0) {
                return bluetoothSocket.isConnected();
            } else {
                if (connectionType == 1) {
                    return wifiSocket.isConnected();
                } else {
                    return false;
                }
            }
        }
    }

    public boolean isUnitMetric() {
        return unitMetric;
    }

    /**
     * A null argument installs a new BatteryMonitorFragment, so getFragment is non-null after any
     * call here.
     */
    public void setFragment(Fragment fragment) {
        if (fragment == null) {
            ObdConnection.fragment = new BatteryMonitorFragment();
        } else {
            ObdConnection.fragment = fragment;
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        ObdConnection.keepAlive = keepAlive;
    }

    public void setUnitMetric(boolean unitMetric) {
        ObdConnection.unitMetric = unitMetric;
    }

    /**
     * VinReader stores either the decoded VIN or the text "NO VIN NUMBER" here.
     */
    public void setVin(String vin) {
        ObdConnection.vin = vin;

    }
}
