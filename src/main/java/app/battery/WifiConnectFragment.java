/*
 * Connects to an OBD2 adapter over WiFi, reads the vehicle's VIN and hybrid generation, and opens
 * BatteryMonitorFragment when this succeeds. onViewCreated fills the IP and port fields from saved
 * preferences, using defaults when none are saved, and wires the buttons. The connect button
 * parses and saves the address, then starts ConnectTask. On a background thread, ConnectTask opens
 * the static ObdConnection.wifiSocket and runs adapter setup, the VIN read and generation
 * detection in that order; a failed step leaves its error text in ObdConnection.errorMessage.
 * showResult then runs on the main thread, updates the toolbar button, dismisses the progress
 * dialog and unlocks the orientation that onPreExecute locked.
 */
package app.battery;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.battery2.VinLicense;
import obd.CommandRunner;
import app.obd.probe.ObdConnection;
import app.obd.probe.ObdInitializer;
import app.obd.probe.VehicleGenerationDetector;
import app.obd.probe.VinReader;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

import mehdi.sakout.fancybuttons.FancyButton;

public class WifiConnectFragment extends Fragment {
    Button connectButton;
    ListView deviceList;
    EditText ipField;
    EditText portField;
    FancyButton readButton;
    ObdConnection state;
    FancyButton wifiButton;
    FancyButton wifiSettingsButton;
    /**
     * ip and port are copied from the text fields on the main thread before ConnectTask starts,
     * and connectAndRead reads them on the background thread.
     */
    private String ip;
    private int port;
    /**
     * Set in onPause and cleared in onStart. ConnectTask checks it between vehicle steps and stops
     * early, and showResult then skips navigation.
     */
    private boolean paused = false;
    private ProgressDialog progressDialog;

    private String getStringOrEmpty(int i) {
        if (isAdded()) {
            return getResources().getString(i);
        }
        return "";
    }

    /**
     * Fixes the current orientation while the task runs, so rotating the device does not recreate
     * the activity in the middle of a connection.
     */
    private void lockOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * SENSOR lets the orientation follow the device again. The null check covers a task that
     * finishes after the fragment has been detached.
     */
    private void unlockOrientation() {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Locks the drawer and hides the navigation icon, the same setup the start screen uses.
     */
    private void prepareActivity() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(Boolean.TRUE);
        mainActivity.hideNavigationIcon();
        mainActivity.setActionBarTitle(getStringOrEmpty(R.string.app_name));
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    // Checks whether the first non-loopback IPv4 address of this device contains the last octet of the given address
    public boolean isSameSubnet(final String ip) {
        int lastIndexOf = ip.lastIndexOf(".");
        final String substring = ip.substring(Math.max(lastIndexOf, 0));
        try {
            // Only the first non-loopback IPv4 address found decides the result, and later
            // addresses are not checked. Any exception gives false.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        inetAddress.getHostName(); // may trigger DNS lookup
                        String sAddr = inetAddress.getHostAddress();
                        // IPv6 host addresses contain colons, so an address without a colon is
                        // treated as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            return sAddr.contains(substring);
                        }
                    }
                }
            }
        } catch (final Exception e) {
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        prepareActivity();
        // Shared connection state that the VIN check and the task's vehicle steps read and write.
        state = ObdConnection.getInstance();
        connectButton = view.findViewById(R.id.connectWifiButton);
        readButton = view.findViewById(R.id.buttonReadVin);
        wifiSettingsButton = view.findViewById(R.id.buttonWifiSettings);
        deviceList = view.findViewById(R.id.wifiDeviceList);
        ipField = view.findViewById(R.id.wifiIp);
        portField = view.findViewById(R.id.wifiPort);
        // The status button is found in the activity toolbar, and the results of each connection
        // attempt are shown on it.
        wifiButton = getActivity().findViewById(R.id.toolbar).findViewById(R.id.ActionButton);
        // SPUtils.getString returns an empty string for a missing key, so this empty check is what
        // handles the first run.
        String savedIp = SPUtils.getInstance().getString("obdip");
        if (savedIp.isEmpty()) {
            savedIp = "192.168.0.10";
        }
        ipField.setText(savedIp);
        // Places the cursor at the end of the prefilled address.
        ipField.setSelection(savedIp.length());
        String savedPort = SPUtils.getInstance().getString("obdport");
        if (savedPort.isEmpty()) {
            savedPort = "35000";
        }
        portField.setText(savedPort);
        // Read is disabled when modeSet is set and the VIN check passes, or when canFlowing is
        // set. For example, modeSet true with a passing check gives false, so the button is
        // disabled.
        readButton.setEnabled(!(ObdConnection.modeSet && VinLicense.checkVin("", state)) && !ObdConnection.canFlowing);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When WiFi is off, the settings screen opens, but the click still goes on to
                // parse the fields and start the task.
                if (!((WifiManager) WifiConnectFragment.this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                    WifiConnectFragment.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                MainActivity mainActivity = (MainActivity) WifiConnectFragment.this.getActivity();
                View currentFocus = mainActivity.getCurrentFocus();
                if (currentFocus != null) {
                    ((InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                WifiConnectFragment.this.ip = WifiConnectFragment.this.ipField.getText().toString();
                // The port field must hold a decimal integer. Empty or non-numeric text fails here,
                // before anything is saved or started.
                try {
                    WifiConnectFragment.this.port = Integer.parseInt(WifiConnectFragment.this.portField.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtils.showLong(getStringOrEmpty(R.string.pref_wifi_connect_fail) + " " + e.getMessage());
                    wifiButton.setText("Connection to OBD2 WiFi failed.");
                    wifiButton.setTextColor(Color.RED);
                    return;
                }
                // Both values are saved only after the port parses, so a bad port never replaces
                // the stored pair; the IP is saved exactly as typed.
                SPUtils.getInstance().put("obdip", WifiConnectFragment.this.ip);
                SPUtils.getInstance().put("obdport", WifiConnectFragment.this.portField.getText().toString());
                // Every click starts a new task, and AsyncTask.execute runs the tasks one after
                // another on its default serial executor.
                new ConnectTask().execute(new Void[0]);
            }
        });
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!((WifiManager) WifiConnectFragment.this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                    WifiConnectFragment.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                ((MainActivity) WifiConnectFragment.this.getActivity()).showUnlockDialog();
            }
        });
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiConnectFragment.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_wifi, viewGroup, false);
        // Gives progressDialog a non-null value before any task runs; onPreExecute replaces it
        // with a dialog that is actually shown.
        progressDialog = new ProgressDialog(getActivity());
        return inflate;
    }

    private class ConnectTask extends AsyncTask {
        /**
         * connected starts true and is cleared only when opening the socket throws. vinRead
         * becomes true only after every vehicle step succeeds, and only then does showResult
         * navigate.
         */
        private boolean connected;
        VehicleGenerationDetector reader;
        private boolean vinRead;

        private ConnectTask() {
            reader = new VehicleGenerationDetector();
            this.connected = true;
            this.vinRead = false;
        }

        protected Void connectAndRead(Void... voids) {
            try {
                // InetSocketAddress resolves the host here, on the background thread. A port
                // outside 0 to 65535, such as 70000, throws IllegalArgumentException, which the
                // catch below handles.
                ObdConnection.wifiAddress = new InetSocketAddress(ip, port);
                // A connected old socket is closed, and in both branches a new Socket is created,
                // because a closed Socket cannot be connected again.
                if (ObdConnection.wifiSocket != null) {
                    if (ObdConnection.wifiSocket.isConnected()) {
                        ObdConnection.wifiSocket.close();
                        ObdConnection.wifiSocket.close();
                        ObdConnection.wifiSocket.close();
                    }
                    ObdConnection.wifiSocket = new Socket();
                    // Waits up to 5000 ms for the connection; a timeout throws and is caught
                    // below.
                    ObdConnection.wifiSocket.connect(ObdConnection.wifiAddress, 5000);
                } else if (ObdConnection.wifiSocket == null) {
                    ObdConnection.wifiSocket = new Socket();
                    ObdConnection.wifiSocket.connect(ObdConnection.wifiAddress, 5000);
                }
                ObdConnection.connectionType = 1;
            } catch (Exception e) {
                this.connected = false;
                // The raw exception message becomes the error text, and the task ends here without
                // reaching the vehicle steps.
                ObdConnection.errorMessage = e.getMessage();
                return null;
            }
            if (!this.connected) {
                ObdConnection.errorMessage = getStringOrEmpty(R.string.pref_wifi_connect_fail) + " " + ObdConnection.errorMessage;
                return null;
            } else if (paused) {
                return null;
            } else {
                try {
                    // The same CommandRunner is used for every step below, in this order: adapter
                    // setup, VIN read, then generation detection.
                    CommandRunner commandRunner = new CommandRunner("");
                    if (ObdInitializer.initialize(commandRunner, state)) {
                        if (paused) {
                            return null;
                        }
                        if (VinReader.readVin(commandRunner, state)) {
                            if (paused) {
                                return null;
                            }
                            // tryDetect must succeed before detect runs. Each failing step puts
                            // its own text in front of whatever error the step left in
                            // errorMessage.
                            if (!reader.tryDetect(commandRunner, state)) {
                                ObdConnection.errorMessage = "Vehicle did not respond to known hybrid protocol, error: " + ObdConnection.errorMessage;
                                return null;
                            } else if (reader.detect(commandRunner, state)) {
                                ObdConnection.autoReconnect = reader.isObd2Responsive(commandRunner, state);
                                // This is the only path that sets vinRead, so it is the only way
                                // showResult opens the monitor screen.
                                vinRead = true;
                                return null;
                            } else {
                                ObdConnection.errorMessage = getStringOrEmpty(R.string.prius_model_failed) + " " + ObdConnection.errorMessage;
                                return null;
                            }
                        } else {
                            ObdConnection.errorMessage = getStringOrEmpty(R.string.prius_vin_failed) + " " + ObdConnection.errorMessage;
                            return null;
                        }
                    }
                    // Reached when initialize returns false; the adapter-failure text is placed in
                    // front of the step's error.
                    ObdConnection.errorMessage = getStringOrEmpty(R.string.obd_adapter_failed) + " " + ObdConnection.errorMessage;
                } catch (IOException e) {
                    // Exceptions are turned into error text instead of being rethrown, so the task
                    // ends normally and onPostExecute still runs.
                    ObdConnection.errorMessage = String.format("%s%s", "readVIN IO error: ", e.getMessage());
                    return null;
                } catch (InterruptedException e) {
                    ObdConnection.errorMessage = String.format("%s%s", "readVIN Interrupt error: ", e.getMessage());
                    return null;
                } catch (Exception e) {
                    ObdConnection.errorMessage = String.format("%s%s", "Error retrieving vehicle info: ", e.getMessage());
                    return null;
                }
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The raw AsyncTask passes an Object array; the cast works because execute is always
            // called with a Void array.
            return connectAndRead((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always null; the outcome is carried by vinRead and
            // ObdConnection.errorMessage instead.
            showResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            lockOrientation();
            // This dialog replaces the one created in onCreateView.
            progressDialog = ProgressDialog.show(getActivity(), getStringOrEmpty(R.string.dialog_connecting_title), getStringOrEmpty(R.string.dialog_connecting_message));
            // resetFlags runs on the main thread before the background work starts, and protocol
            // is preset to Gen2 for the steps that follow.
            ObdConnection.resetFlags();
            ObdConnection.protocol = "Gen2";
        }


        protected void showResult(Void result) {
            super.onPostExecute(result);

            // When isAdded() is false or the fragment is paused, the else branch marks the button
            // red and shows the failure toast, even if vinRead is true.
            if (isAdded() && !paused) {
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (this.vinRead) {
                        mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
                        String label = "OBD2 WiFi";
                        // For example, when initialized is set, the button shows OBD2 WiFi, a
                        // dash, and then the powerstone_model string.
                        if (ObdConnection.initialized) {
                            label = label + "-" + getStringOrEmpty(R.string.powerstone_model);
                        }
                        wifiButton.setText(label);
                        wifiButton.setTextColor(Color.GREEN);
                        // With canFlowing set, the VIN licence check is skipped, as on the Bluetooth tab.
                        ObdConnection.connecting = ObdConnection.canFlowing || VinLicense.checkVin(state.getVin(), state);
                        isSameSubnet(ip);
                        // replaceFragment swaps this fragment out, and the finally block still
                        // dismisses the dialog and unlocks the orientation.
                        mainActivity.replaceFragment(new BatteryMonitorFragment());
                    } else {
                        ToastUtils.showLong(ObdConnection.errorMessage);
                        wifiButton.setText("Connection to OBD2 WiFi failed.");
                        wifiButton.setTextColor(Color.RED);
                    }
                } catch (Exception e) {
                    // An exception while updating the screen becomes a toast, and the finally
                    // block still cleans up.
                    ToastUtils.showLong("onPostExecute failed, error: " + e.getMessage());
                } finally {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    unlockOrientation();
                }
            } else {
                wifiButton.setText("WiFi OBD2");
                wifiButton.setTextColor(Color.RED);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // When the fragment is detached, getStringOrEmpty returns an empty prefix, so the
                // toast starts with a space before the error text.
                ToastUtils.showLong(getStringOrEmpty(R.string.pref_wifi_connect_fail) + " " + ObdConnection.errorMessage);
            }
            // Runs after both branches. unlockOrientation itself handles a null activity, so
            // calling it twice on the success path is harmless.
            unlockOrientation();
        }
    }
}
