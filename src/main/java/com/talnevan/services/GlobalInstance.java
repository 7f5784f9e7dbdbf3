/*
 * Holds the Bluetooth connection, vehicle identity and display settings in static fields that the
 * whole app shares, along with a lazily created single instance. The instance methods only read
 * and write those statics, so every reference sees the same values. Other services read the
 * socket, the generation string and the response delay from here, and they write lastError when a
 * step fails.
 */
package com.talnevan.services;

import androidx.fragment.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.talnevan.app.BatteryMonitorFragment;
import com.talnevan.obd.Toyota.InfoCenterAllInOne;

import java.util.UUID;

public class GlobalInstance {
    /**
     * Service UUID passed to createInsecureRfcommSocketToServiceRecord when ReconnectOBD creates a
     * new socket.
     */
    public static UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static BluetoothAdapter btAdapter = null;
    public static BluetoothSocket socket = null;
    public static String address;
    /**
     * Chooses the command branch in GetVehicleErrorCode; the value "Demo" switches the app to demo
     * mode.
     */
    public static String vehicleGeneration = "";
    public static String vinNumber = "";
    public static String modelAndEngineCode = "";
    public static boolean isVinValid = false;
    /**
     * ReadVIN adds 100 to this each time a VIN reply lacks its header, so later attempts wait
     * longer.
     */
    public static long obdResponseDelay = 0;
    public static boolean bIsDebug = false;
    public static String lastError = "";
    public static boolean isOBDBad = false;
    public static boolean isOBDFast = true;
    public static int fanSpeedVolume = -1;
    public static boolean isMixedCell = false;
    public static boolean isGen4HigherTrim = false;
    public static int numOfBlocks = 14;
    public static int numOfBlades = 28;
    public static String userAccount = "";
    public static InfoCenterAllInOne obdinfo;
    public static Float AccCurrDraw = 0f;
    private static GlobalInstance ourInstance = null;
    private static Fragment previousFrag = null;
    private static boolean bUnitMetric = false;

    /**
     * The guard only fires if something calls the constructor after getInstance has already
     * created the instance.
     */
    private GlobalInstance() {
        if (ourInstance != null)
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
    }

    public static boolean isGen1 = false;
    public static boolean is8Cells = false;
    public static boolean isPriusV = false;
    public static boolean isGen4 = false;
    public static boolean isGen4_5 = false;

    /**
     * The instance is created on the first call and the same object is returned on every later
     * call.
     */
    public static GlobalInstance getInstance() {
        if (ourInstance == null)
            ourInstance = new GlobalInstance();
        return ourInstance;
    }

    public void setVIN(String vinNum) {
        vinNumber = vinNum;
    }

    public String getVIN() {
        return vinNumber;
    }

    /**
     * A null argument is replaced with a new BatteryMonitorFragment. After any call,
     * getPreviousFragment returns non-null, but before the first call it returns null.
     */
    public void setFragment(Fragment fragment) {
        if (fragment == null) {  // Incase of null values
            previousFrag = new BatteryMonitorFragment();
        } else
            previousFrag = fragment;
    }

    public Fragment getPreviousFragment() {
        return previousFrag;
    }

    public Boolean isDemoMode() {
        if (vehicleGeneration.compareTo("Demo") == 0)
            return true;
        else
            return false;
    }

    /**
     * Demo mode reports a connection without touching the socket. Otherwise the socket must
     * already be non-null.
     */
    public Boolean isSocketConnected() {
        Boolean bSocketConnected = false;

        if (isDemoMode())
            bSocketConnected = true;
        else {
            bSocketConnected = socket.isConnected();
        }

        return bSocketConnected;
    }

    public void setUnitMetric(boolean bIsMetric) {
        bUnitMetric = bIsMetric; // True = metric, False = Standard
    }

    public boolean isUnitMetric() {

        return bUnitMetric;
    }
}
