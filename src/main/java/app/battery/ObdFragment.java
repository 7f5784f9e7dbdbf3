/*
 * Lists the paired Bluetooth devices, connects to the chosen OBD2 adapter in the background,
 * probes the vehicle and then opens the battery monitor. It can also query two ranges of
 * identifiers into a CSV file and offer that file through a share chooser. Its state is shared
 * through the ObdConnection singleton, which onViewCreated fetches before loadDevices uses it. The
 * flags clickEnabled and paused coordinate the UI with the background tasks, and onPause sets
 * paused so those tasks can stop early. commandRunner is set only by a successful connect task,
 * and initElm returns null while it is still null.
 */
package app.battery;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.battery2.StorageUtils;
import app.battery2.VinLicense;
import app.obd.probe.ObdConnection;
import app.obd.probe.ObdInitializer;
import app.obd.probe.VehicleGenerationDetector;
import app.obd.probe.VinReader;

import com.blankj.utilcode.util.ToastUtils;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

import obd.CommandRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

public class ObdFragment extends Fragment {

    Button scanButton;
    ListView deviceList;

    /**
     * Filled by loadDevices with the adapter's paired BluetoothDevice objects.
     */
    private Set bondedDevices;
    private ProgressDialog progressDialog;
    private PopupWindow popupWindow;
    ObdConnection obdState;
    CommandRunner commandRunner;

    /**
     * Cleared by a device click and set again when ConnectTask finishes or on resume, so a second
     * tap does not start a second connection.
     */
    private boolean clickEnabled = true;
    /**
     * Set in onPause and cleared in onResume; ConnectTask checks it between stages and before
     * touching the UI.
     */
    private boolean paused = false;

    /**
     * Shared by collectObdData, writeBuilder and onPause, so pausing closes the file that a
     * collection is writing.
     */
    FileOutputStream csvStream = null;

    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            if (clickEnabled) {
                clickEnabled = false;
                String info = ((TextView) v).getText().toString();
                // the id is the mac address, put it at the very end after new line
                obdState.bluetoothAddress = info.substring(info.length() - 17);

                // Stores the address so that the next loadDevices puts this device first and, in
                // demo mode, connects to it by itself.
                SharedPreferences sharedPref = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putString("lastOBD2", obdState.bluetoothAddress);
                ed.apply();

                new ConnectTask().execute();
            }
        }
    };
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    };

    FancyButton connectButton;
    private View.OnClickListener collectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts collection only while attached, because the task uses getActivity and the
            // resources.
            if (ObdFragment.this.isAdded()) {
                new DataCollectTask().execute();
            }
        }
    };

    private String resolveString(int id) {
        // Returns "" once the fragment is detached; otherwise reading resources from a background
        // task after detachment would throw.
        return isAdded() ? this.getResources().getString(id) : "";
    }

    private void lockOrientation() {
        // Fixes the current orientation while a task runs, so the screen does not rotate under its
        // progress dialog; unlockOrientation undoes this.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void loadDevices() {

        SharedPreferences sharedPref = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE);
        // Uses "xyz" when no adapter has been saved yet, and the contains check below compares
        // each address against it.
        String lastDevice = sharedPref.getString("lastOBD2", "xyz");

        bondedDevices = obdState.bluetoothAdapter.getBondedDevices();
        ArrayList list = new ArrayList();

        if (bondedDevices.size() > 0) {
            for (Object bt : bondedDevices) {
                BluetoothDevice device = (BluetoothDevice) bt;
                String deviceStr = device.getName() + "\n" + device.getAddress();
                // if previous device type automatically connect, put back on top
                if (device.getAddress().contains(lastDevice)) {
                    list.add(0, deviceStr);
                    if (obdState.demoMode && !obdState.errorMessage.contains("Failed to connect")) {
                        obdState.bluetoothAddress = device.getAddress();
                        new ConnectTask().execute();
                    }
                } else {
                    list.add(deviceStr);
                }
            }
        } else {
            // With no paired devices the toast is shown and the list below gets an empty adapter.
            ToastUtils.showLong(resolveString(R.string.OBDfailline));
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.device_name, list);
        deviceList.setAdapter(adapter);

        deviceList.setOnItemClickListener(deviceClickListener);
    }

    /**
     * Connects and probes the vehicle off the main thread. It records the outcome in success,
     * unsupported or neither, and onPostExecute picks the UI update from these flags.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void> {
        private boolean connected = false;
        private boolean success = false;
        private boolean unsupported = false;

        VehicleGenerationDetector protocolChecker = new VehicleGenerationDetector();

        @Override
        protected void onPreExecute() {
            lockOrientation();
            progressDialog = ProgressDialog.show(getActivity(), resolveString(R.string.OBDprepline), resolveString(R.string.waitline));
            // Each attempt starts from cleared flags and protocol "Gen2" before the probe stages
            // run.
            obdState.resetFlags();
            obdState.protocol = "Gen2";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Connect to bluetooth adapter notice that using static bluetoothAdapter object
            BluetoothDevice bluetoothDevice =
                    obdState.bluetoothAdapter.getRemoteDevice(obdState.bluetoothAddress);

            try {
                // Stops any device discovery before connecting, since discovery slows down a
                // Bluetooth connection.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // reuse the existing socket if there is one
                if (obdState.bluetoothSocket != null) {
                    // close the socket if it is still connected, and open a new one in its
                    // place, because a closed socket cannot connect again
                    if (obdState.bluetoothSocket.isConnected()) {
                        obdState.bluetoothSocket.close();
                        obdState.bluetoothSocket.close();
                        obdState.bluetoothSocket.close();
                        obdState.bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(obdState.sppUuid);
                    }
                    // An existing socket that is not connected is reused as it is; a connected one
                    // was replaced just above.
                    obdState.bluetoothSocket.connect();
                    connected = true;
                } else if (obdState.bluetoothSocket == null) {
                    obdState.bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord
                            (obdState.sppUuid);
                    obdState.bluetoothSocket.connect();
                    connected = true;
                }
                // now Bluetooth connection is successful
                obdState.connectionType = 0;

            } catch (IOException e) {
                // If the fragment is paused after the first connect failure, the task gives up.
                // Otherwise it retries once with a socket on RFCOMM channel 1, made through
                // reflection.
                if (paused) {
                    return null;
                }
                try {
                    obdState.bluetoothSocket = (BluetoothSocket) bluetoothDevice
                            .getClass()
                            .getMethod("createRfcommSocket", new Class[]{int.class})
                            .invoke(bluetoothDevice, 1);
                    obdState.bluetoothSocket.connect();
                    connected = true;
                } catch (Exception e2) {
                    obdState.errorMessage = ("Failed to connect to OBD2 adapter: " + e2.getMessage());
                    return null;
                }
            } catch (Exception e) {
                // Any other exception stores a message and ends the task without the fallback.
                obdState.errorMessage = ("Failed to connect to OBD2 adapter, make sure car is in Ready mode");
                return null;
            }
            // The stages run in order: initialize, VIN, tryDetect, detect. Each needs the one
            // before, and paused is checked between them so a pause stops the task at the next
            // stage boundary.
            if (connected) {
                try {
                    if (paused) {
                        return null;
                    }
                    commandRunner = new CommandRunner("");
                    if (ObdInitializer.initialize(commandRunner, obdState)) {
                        if (paused) {
                            return null;
                        } else if (VinReader.readVin(commandRunner, obdState)) {
                            if (paused) {
                                return null;
                            } else if (protocolChecker.tryDetect(commandRunner, obdState)) {
                                if (protocolChecker.detect(commandRunner, obdState)) {
                                    // autoReconnect records whether the OBD2 side still responds
                                    // after detection.
                                    obdState.autoReconnect = protocolChecker.isObd2Responsive(commandRunner, obdState);
                                    success = true;
                                    return null;
                                } else {
                                    // Each failing stage puts its own localized prefix in front of
                                    // whatever message that stage left in errorMessage.
                                    obdState.errorMessage = (resolveString(R.string.protc_det_error) + " " + obdState.errorMessage);
                                }
                            } else {
                                // onPostExecute builds the message for this case, so none is set
                                // here.
                                unsupported = true;
                                return null;
                            }
                        } else {
                            obdState.errorMessage = (resolveString(R.string.ELM_VIN_error) + " " + obdState.errorMessage);
                        }
                    } else {
                        obdState.errorMessage = (resolveString(R.string.readElmfail) + " " + obdState.errorMessage);
                    }
                } catch (IOException e) {
                    obdState.errorMessage = ("readVIN IO error: " + e.getMessage());
                } catch (InterruptedException e) {
                    obdState.errorMessage = ("readVIN Interrupt error: " + e.getMessage());
                } catch (Exception e) {
                    obdState.errorMessage = ("Error retrieving vehicle info: " + e.getMessage());
                }
            } else {
                obdState.errorMessage = (resolveString(R.string.noOBDfound) + " " + obdState.errorMessage);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Touches the UI only while attached and not paused; otherwise it shows a generic
            // toast and just re-enables clicks and closes the dialog.
            if (isAdded() && !paused) {
                try {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (this.success) {
                        mainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
                        String name = obdState.bluetoothSocket.getRemoteDevice().getName();
                        // The button gets the success suffix when the adapter reports initialized
                        // or its name contains the given text.
                        if (obdState.initialized || name.contains("FIXD")) {
                            name += "-" + resolveString(R.string.readSuccessline);
                        }
                        connectButton.setText(name);
                        connectButton.setTextColor(Color.GREEN);
                        // When CAN data is flowing, connecting is set right away; otherwise it
                        // takes the result of the VIN license check for the read VIN.
                        if (obdState.canFlowing) {
                            obdState.connecting = true;
                        } else {
                            obdState.connecting = VinLicense.checkVin(obdState.getVin(), obdState);
                        }
                        mainActivity.replaceFragment(new BatteryMonitorFragment());

                    } else if (this.unsupported) {
                        // The unsupported case only updates errorMessage; no toast is shown and
                        // the button keeps its text.
                        obdState.errorMessage = ("Vehicle did not respond to known hybrid " +
                                "protocol, error: " + obdState.errorMessage);
                    } else {
                        ToastUtils.showLong(obdState.errorMessage);
                        String deviceName = "OBD2";
                        // Falls back to "OBD2" when no socket or remote device is available to
                        // supply a name.
                        if (obdState.bluetoothSocket != null
                                && obdState.bluetoothSocket.getRemoteDevice() != null) {
                            deviceName = obdState.bluetoothSocket.getRemoteDevice().getName();
                        }
                        connectButton.setText("Connection to " + deviceName + " failed.");
                        connectButton.setTextColor(Color.RED);
                    }
                } catch (Exception e) {
                    ToastUtils.showLong("onPostExecute failed, error: " + e.getMessage());
                } finally {
                    // Runs even if a UI update throws, so clicks, the dialog and the orientation
                    // always come back.
                    clickEnabled = true;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    unlockOrientation();
                }
            } else {
                ToastUtils.showLong("Bluetooth connection failed, please restart the App " +
                        "or unplug OBD2 adapter and try again");
                clickEnabled = true;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // unlockOrientation checks for a null activity, so this second call also works after
            // detachment.
            unlockOrientation();
        }
    }

    private void unlockOrientation() {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void prepareActivity() {
        // The cast means the fragment has to be hosted by MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(Boolean.TRUE);
        mainActivity.hideNavigationIcon();
        mainActivity.setActionBarTitle(resolveString(R.string.OBDtitle));
    }

    private class DataCollectTask extends AsyncTask<Void, Void, Void> {
        Uri resultUri = null;

        @Override
        protected void onPreExecute() {
            lockOrientation();
            progressDialog = ProgressDialog.show(getActivity(), "Collecting...",
                    "Collecting data, this might take up to 5 minutes, please wait.");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // resultUri stays null when no command runner exists or any step throws; in the
                // throwing case the message goes into errorMessage for the toast.
                resultUri = initElm();
            } catch (Exception e) {
                obdState.errorMessage = (e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (resultUri == null) {
                ToastUtils.showLong("OBD2 data collection failed, error: " + obdState.errorMessage);
            } else if (isAdded()) {
                // Offers the CSV file as an attachment and grants read access to its URI to the
                // receiving app.
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "OBD2 date collection");
                intent.putExtra(Intent.EXTRA_STREAM, resultUri);
                intent.putExtra(Intent.EXTRA_TEXT, "Dear support,\n" +
                        " Please find attachment the OBD2 data collection for vehicle with VIN number: "
                        + obdState.getVin());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ObdFragment.this.startActivity(Intent.createChooser(intent, "Send email..."));
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
            unlockOrientation();
        }
    }

    public @Nullable
    Uri initElm() throws IOException, InterruptedException {
        // No runner means no adapter has been connected in this fragment yet.
        if (commandRunner == null) {
            return null;
        }
        // Sends the three setup commands in order on the socket's streams, then collects the data.
        commandRunner.send("ATZ", obdState.bluetoothSocket.getInputStream(), obdState.bluetoothSocket.getOutputStream()); // Reset
        commandRunner.send("ATL0", obdState.bluetoothSocket.getInputStream(), obdState.bluetoothSocket.getOutputStream()); // Line Feeds Off
        commandRunner.send("ATSTFF", obdState.bluetoothSocket.getInputStream(), obdState.bluetoothSocket.getOutputStream()); // Timeout set to 1 sec
        return collectObdData();
    }

    public @Nullable
    Uri collectObdData() throws IOException, InterruptedException {
        Uri uri = null;
        try {
            // write the reply for each identifier to a CSV file
            String command;
            Date date = new Date();
            String PATTERN = "yyyy-MM-dd_hh-mm";
            SimpleDateFormat sdf = new SimpleDateFormat(PATTERN);
            String filename = "OBD2data_" + sdf.format(date) + ".csv";
            String fullFileName = StorageUtils.getHistoryDirectory(getActivity()) + File.separator + filename;
            File csvFile = new File(fullFileName);
            uri = Uri.fromFile(csvFile);
            // Opens the file in append mode, so a second run that gets the same formatted name
            // adds to the existing file.
            csvStream = new FileOutputStream(csvFile, true);
            StringBuilder csvBuilder = new StringBuilder();
            int i;
            // After setting the header, it queries i from 0x1800 up to 0x1FFE, which is 2047
            // queries. Each command is "22" followed by the lowercase hex of i, for example 0x1A0F
            // gives "221a0f". Each row is "command,result".
            commandRunner.send("ATSH7D2", obdState.bluetoothSocket.getInputStream(), obdState.bluetoothSocket.getOutputStream());
            for (i = 0x1800; i < 0x1FFF; i++) {
                command = Integer.toHexString(0x22) + Integer.toHexString(i);
                commandRunner.query(command, obdState.bluetoothSocket.getInputStream(), obdState.bluetoothSocket.getOutputStream());
                csvBuilder.append(command + "," + commandRunner.getCalculatedResult());
                csvBuilder.append('\n');
            }
            // Writes the first block before the header changes, so the rows for the two headers
            // follow each other in the file.
            writeBuilder(csvBuilder);
            commandRunner.send("ATSH747", obdState.bluetoothSocket.getInputStream(), obdState.bluetoothSocket.getOutputStream());
            csvBuilder = new StringBuilder();
            for (i = 0x1800; i < 0x1FFF; i++) {
                command = Integer.toHexString(0x22) + Integer.toHexString(i);
                commandRunner.query(command, obdState.bluetoothSocket.getInputStream(), obdState.bluetoothSocket.getOutputStream());
                csvBuilder.append(command + "," + commandRunner.getCalculatedResult());
                csvBuilder.append('\n');
            }
            writeBuilder(csvBuilder);
        } finally {
            if (csvStream != null) {
                csvStream.flush();
                csvStream.close();
            }
        }
        return uri;
    }

    /**
     * Writes the text with the platform's default charset and clears the builder only after the
     * write succeeds. A write error is logged and toasted, not rethrown, so collection goes on.
     */
    private void writeBuilder(StringBuilder csvBuilder) {
        try {
            if (csvStream != null) {
                csvStream.write((csvBuilder.toString()).getBytes());
                csvBuilder.setLength(0);
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.getMessage());
            ToastUtils.showLong("Error writing file: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment as paused for running tasks and closes any open CSV file.
        paused = true;
        try {
            if (csvStream != null) {
                csvStream.flush();
                csvStream.close();
            }
        } catch (IOException e) {
            Log.d("ERROR closing stream", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables clicks in case a task was still running when the fragment paused.
        clickEnabled = true;
        paused = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        prepareActivity();
        // obdState has to be set before loadDevices and the listeners use it.
        obdState = ObdConnection.getInstance();
        scanButton = view.findViewById(R.id.OBDscanBtn);
        deviceList = view.findViewById(R.id.device_list);
        View toolbar = getActivity().findViewById(R.id.toolbar);
        // The connect button belongs to the activity's toolbar, not to this fragment's layout.
        connectButton = toolbar.findViewById(R.id.ActionButton);
        obdState.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter it leaves the screen and returns before loadDevices.
        if (obdState.bluetoothAdapter == null) {
            ToastUtils.showLong("Bluetooth Device Not Available");
            getParentFragmentManager().popBackStack();
            return;

        } else if (!obdState.bluetoothAdapter.isEnabled()) {
            // loadDevices runs straight after this request without waiting for the result; the
            // scan button runs it again.
            Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(turnOnIntent, 1);
        }
        loadDevices();
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDevices();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_obd, container, false);
        // Creates a placeholder dialog so progressDialog is non-null before any task; each task
        // replaces it with ProgressDialog.show.
        progressDialog = new ProgressDialog(getActivity());
        return view;
    }

}
