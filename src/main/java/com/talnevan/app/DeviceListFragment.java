/*
 * Lists paired Bluetooth devices, connects to the tapped one as an OBD2 adapter and opens the
 * battery monitor once a chain of checks passes. A tap stores the MAC address in GlobalInstance
 * and starts ConnectBT, which opens an RFCOMM socket, runs adapter init, VIN read, generation and
 * command checks in turn, and records each failure in lastError. When only the generation check
 * fails, a popup offers dataCollection, which dumps adapter replies to a CSV file and hands it to
 * an e-mail chooser. The UI callbacks and both tasks share the deviceListEnable and
 * isOperationCanceled flags, the progress dialog and the stream field.
 */
package com.talnevan.app;

import androidx.fragment.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.talnevan.obd.TalnevanBaseCmd;
import com.talnevan.services.CheckBattCmd;
import com.talnevan.services.GlobalInstance;
import com.talnevan.services.InitializeOBD;
import com.talnevan.services.ReadVIN;
import com.talnevan.util.CheckVIN;
import com.talnevan.util.FileAccessPermission;
import com.talnevan.util.UIUtils;

import app.obd.probe.ObdConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * The host is cast to MainActivity in several places, so this fragment only works inside that
 * activity; the drawer is locked when the view is created, and the drawer indicator is turned back
 * on only after a successful connection or when demo mode is chosen.
 */
public class DeviceListFragment extends Fragment {
    // Instance Handle
    GlobalInstance           btInstance;

    // GUI Components
    Button                  btnPaired;

    ListView                deviceList;

    /**
     * Refilled by pairedDevicesList from the adapter's bonded devices each time the list is
     * rebuilt.
     */
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Created in onCreateView so it is non-null before any isShowing check; each task replaces it
     * with the dialog it shows.
     */
    private ProgressDialog  progress;
    /**
     * Data-collection popup, kept so a later failed connection does not stack a second window and
     * so the button listeners can dismiss it.
     */
    private PopupWindow     pw;
    /**
     * Keeps connections from overlapping: the first tap clears it, and it is set again only when
     * ConnectBT finishes or the fragment starts again, so taps in between are ignored.
     */
    private boolean         deviceListEnable = true;
    /**
     * Set by onPause and cleared by onStart; ConnectBT polls it between steps and stops early, and
     * its onPostExecute then skips navigation.
     */
    private boolean         isOperationCanceled = false;
    /**
     * Command object created by ConnectBT after the socket connects and reused by readOBD2; it
     * stays null until a connection has got that far.
     */
    TalnevanBaseCmd      obd;
    Button ConnectionStat;
    Button shareButton;
    Button saveButton;
    TextView demoLink;
    TextView buyingGuide;
    /**
     * Stream of the current CSV dump. readOBD2_loop opens it, writeToFile writes to it, and both
     * that method's finally block and onPause close it.
     */
    FileOutputStream stream = null;

    private OnItemClickListener myListClickListener = new OnItemClickListener()
    {
        public void onItemClick (AdapterView<?> av, View v, int position, long id)
        {
            if(deviceListEnable) {
                deviceListEnable = false;
                // Get the device MAC address, which is the last 17 chars in the
                // View
                String info = ((TextView) v).getText().toString();
                // List entries are built as name, newline, address, so the address always ends the
                // text. A MAC written as six hex pairs with colons, such as "AA:BB:CC:DD:EE:FF",
                // is 17 characters.
                GlobalInstance.address = info.substring(info.length() - 17);

                // The connection runs off the UI thread, and deviceListEnable stays false until
                // its onPostExecute runs.
                new ConnectBT().execute();
            }
        }
    };



    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);
        // Placeholder dialog so that progress is never null; ConnectBT and dataCollection replace
        // it with a dialog they show.
        progress = new ProgressDialog(getActivity());
        return rootView;
    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState) {
        updateDrawer();

        //Get Global Instance
        btInstance = GlobalInstance.getInstance();

        //Show list of paired devices
        btnPaired = view.findViewById(R.id.button);
        deviceList = view.findViewById(R.id.listView);

        //Navigation items
        ConnectionStat = getActivity().findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        demoLink = view.findViewById(R.id.textViewDemo);
        buyingGuide = view.findViewById(R.id.textViewBuyingGuide);

        // Bluetooth
        btInstance.btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btInstance.btAdapter == null) {
            // Device does not support Bluetooth
            ToastUtils.showLong("Bluetooth Device Not Available");
            // Leaves this screen; pairedDevicesList below returns early because the adapter is
            // still null.
            getFragmentManager().popBackStack();
        }
        else {
            if(btInstance.btAdapter.isEnabled()) {
            }
            else {
                // bluetooth is not enabled, turn it on.
                Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The list below is filled right after this request without waiting for its
                // result, so btnPaired lets the user rebuild it once Bluetooth is on.
                startActivityForResult(turnBTon,1);
            }
        }

        pairedDevicesList();

        btnPaired.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pairedDevicesList();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning to the screen re-enables taps and clears the cancel flag set by onPause, so a
        // new connection can start.
        deviceListEnable = true;
        isOperationCanceled = false;

        demoLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Use Demo mode with an empty VIN
                    btInstance.vehicleGeneration = "Demo";
                    btInstance.numOfBlocks = 14;

                    //Go to regular battery monitor fragment
                    MainActivity activity = (MainActivity) getActivity();
                    Button temp = (Button)activity.findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
                    temp.setText(getResourceString(R.string.demo_mode));
                    temp.setTextColor(Color.GREEN);
                    activity.drawerToggle.setDrawerIndicatorEnabled(true);
                    btInstance.setVIN("");
                    btInstance.isVinValid = true;
                    activity.showFragment(new BatteryMonitorFragment());
                } catch (Exception e) {
                    Log.d("Demo link error: ", e.getMessage());
                }
            }
        });

        buyingGuide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Open the OBD2 adapter buying guide in the browser
                    final String obdGuideUrl = "http://obdguide.example/obd.html";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(obdGuideUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d("buying guide error: ", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets a running ConnectBT stop at its next check and keeps its onPostExecute from
        // changing screens.
        isOperationCanceled = true;

        // Flush & close stream to data file
        try {
            // Closes the CSV stream if one was opened; readOBD2_loop also closes it when it ends.
            if (stream != null) {
                stream.flush();
                stream.close();
            }
        } catch (IOException e) {
            Log.d("ERROR closing stream", e.getMessage());
        }

    }

    private void pairedDevicesList()
    {
        // Without a Bluetooth adapter there is nothing to list; onViewCreated has said so.
        if (btInstance.btAdapter == null) {
            return;
        }
        // Only already bonded devices are listed; no discovery scan is started here.
        pairedDevices = btInstance.btAdapter.getBondedDevices();
        ArrayList list = new ArrayList();

        // An empty set leaves the list empty and shows a toast instead.
        if (pairedDevices.size()>0)
        {
            for(BluetoothDevice bt : pairedDevices)
            {
                list.add(bt.getName() + "\n" + bt.getAddress()); //Get the device's name and the address
            }
        }
        else
        {
            ToastUtils.showLong(getResourceString(R.string.no_pair_bluetooth_found));
        }

        // The adapter is rebuilt on every call, so each refresh replaces the previous entries
        // rather than adding to them.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.customtextview, list);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(myListClickListener); //Method called when the device from the list is clicked
    }

    private class ConnectBT extends AsyncTask<Void, Void, Void>
    {
        /**
         * Outcome flags set in doInBackground and read in onPostExecute. ConnectSuccess means a
         * socket connected, obdInitSuccess means every check passed, and collectData means only
         * the generation check failed.
         */
        private boolean ConnectSuccess = false;
        private boolean obdInitSuccess = false;
        private boolean collectData = false;
        CheckBattCmd battCheck = new CheckBattCmd();

        @Override
        protected void onPreExecute()
        {
            // Orientation is locked first so that a rotation cannot recreate the activity while
            // the dialog and the task are active.
            lockScreenOrientation();
            progress = ProgressDialog.show(getActivity(), getResourceString(R.string.connecting), getResourceString(R.string.connecting_please_wait));
            // Every connection attempt resets the generation to "Gen2" before the checks run.
            btInstance.vehicleGeneration = "Gen2";
        }

        @Override
        protected Void doInBackground(Void... devices) //while the progress dialog is shown, the connection is done in background
        {
            // getRemoteDevice builds a device object from the stored MAC without contacting the
            // device; the connection itself is attempted below.
            BluetoothDevice dispositivo = btInstance.btAdapter.getRemoteDevice(btInstance.address);

            try
            {
                // First connection: no socket has been stored in the global instance yet.
                if (btInstance.socket == null)
                {
                    btInstance.socket = dispositivo.createInsecureRfcommSocketToServiceRecord(btInstance.myUUID);//create a RFCOMM (SPP) connection
                    // Discovery is cancelled before connecting, because an ongoing scan slows a
                    // Bluetooth connection.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    // connect blocks until the link is up or throws IOException, which sends
                    // control to the fallback below.
                    btInstance.socket.connect();
                    ConnectSuccess = true;
                }
                else if(btInstance.socket != null) {
                    if (btInstance.isSocketConnected()) {
                        // Only a socket that is still connected is closed before a new one is
                        // made.
                        btInstance.socket.close();
                    }
                    // A closed socket cannot connect again, and the old one may be for another device.
                    btInstance.socket = dispositivo.createInsecureRfcommSocketToServiceRecord(btInstance.myUUID);
                    btInstance.socket.connect();
                    ConnectSuccess = true;
                }
            }
            catch (IOException e2)
            {
                // A cancelled screen skips the fallback; onPostExecute sees the flag and only
                // resets the list and the dialog.
                if (isOperationCanceled ) {
                    return null;
                }
                // Fall back to a socket on RFCOMM channel 1
                try {
                    // createRfcommSocket is not public API, so it is looked up by reflection. Any
                    // failure here, including a missing method, stores the first IOException's
                    // message and ends the task.
                    btInstance.socket = (BluetoothSocket)dispositivo.getClass().getMethod("createRfcommSocket", int.class).invoke(dispositivo, 1);
                    btInstance.socket.connect();
                    ConnectSuccess = true;
                }
                catch (Exception e3) {
                    btInstance.lastError = e2.getMessage();
                    return null;
                }
            }

            // The checks run in a fixed order, each only if the one before passed: adapter init,
            // VIN read, generation check, command check, then the speed probe. Each failing step
            // puts its own message in front of lastError.
            if (ConnectSuccess) {
                try {
                    //Initialize buffers, prepare for read command support
                    if (isOperationCanceled ) {
                        return null;
                    }

                    // Created with an empty command string; the checks below send their own
                    // commands through this object.
                    obd = new TalnevanBaseCmd("");

                    //Check basic obd/elm Command
                    if(InitializeOBD.obdInit(obd, btInstance)) {
                        if (isOperationCanceled ) {
                            return null;
                        }

                        //Check VIN & Vehicle Command
                        if(ReadVIN.readVIN(obd, btInstance)) {
                            if (isOperationCanceled ) {
                                return null;
                            }

                            //Check battery block command
                            if(battCheck.checkGen(obd, btInstance)) {
                                //Check vehicle command
                                if(battCheck.checkCmd(obd, btInstance)) {
                                    //Check OBD Adapter Speed
                                    btInstance.isOBDFast = battCheck.IsOBDHighSpeed(obd, btInstance);
                                    obdInitSuccess = true;
                                } else {
                                    btInstance.lastError = getResourceString(R.string.obd2_error_missing_crucial_cmd) + " " + btInstance.lastError;
                                }
                            } else {
                                collectData = true;
                            }
                        } else {
                            btInstance.lastError = getResourceString(R.string.obd2_error_missing_vehicle_cmd) + " " + btInstance.lastError;
                        }
                    } else {
                        btInstance.lastError = getResourceString(R.string.obd2_error_missing_basic_cmd) + " " + btInstance.lastError;
                    }
                } catch (IOException ioe) {
                    btInstance.lastError = "readVIN IO error: " + ioe.getMessage();
                } catch (InterruptedException ie) {
                    btInstance.lastError = "readVIN Interrupt error: " + ie.getMessage();
                } catch (Exception e1) {
                    btInstance.lastError = "Error retrieving vehicle info: " + e1.getMessage();
                }
            } else {
                btInstance.lastError = getResourceString(R.string.bluetooth_error_connection_failed) + " " + btInstance.lastError;
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) //after the doInBackground, it checks if everything went fine
        {
            super.onPostExecute(result);
            // isAdded guards the calls below, which need an attached activity. When the fragment
            // was paused or detached, only a toast and the dialog dismissal run.
            if (isAdded() && !isOperationCanceled) {
                try {
                    MainActivity activity = (MainActivity) getActivity();

                    //If connected:
                    if (obdInitSuccess) {
                        activity.drawerToggle.setDrawerIndicatorEnabled(true);

                        //Update device name & foreground color
                        String Stat = btInstance.socket.getRemoteDevice().getName();

                        if (btInstance.isOBDBad) {
                            Stat += "-" + getResourceString(R.string.obd2_bad);
                        }
                        ConnectionStat.setText(Stat);

                        ConnectionStat.setTextColor(Color.GREEN);

                        //Check if VIN is valid, advance to panel
                        if (ObdConnection.canFlowing) {
                            btInstance.isVinValid = true;
                        }
                        else {
                            btInstance.isVinValid = CheckVIN.checkRegistry(btInstance.getVIN(), btInstance);
                        }
                        //Go to battery fragment
                        activity.showFragment(new BatteryMonitorFragment());
                    } else {
                        // An unknown vehicle gets the data-collection popup instead of a toast,
                        // while the finally block still re-enables the list and dismisses the dialog.
                        if (collectData) {
                            btInstance.lastError = "Vehicle did not respond to known hybrid protocol, error: " + btInstance.lastError;
                            prepareDataCollectPopup();
                        } else {
                            //Show error & allow user to take action
                            ToastUtils.showLong(btInstance.lastError);
                            String Stat;
                            // The socket can be null when connecting failed early, so a generic
                            // label is used instead.
                            if (btInstance.socket != null && btInstance.socket.getRemoteDevice() != null) {
                                Stat = btInstance.socket.getRemoteDevice().getName();
                            } else {
                                Stat = "OBD2";
                            }
                            ConnectionStat.setText("Connection to " + Stat + " failed.");
                            ConnectionStat.setTextColor(Color.RED);
                        }
                    }
                } catch (Exception e) {
                    ToastUtils.showLong("onPostExecute failed, error: " + e.getMessage());
                } finally {
                    // Runs even when the UI update throws, so the list becomes tappable again and
                    // the dialog and orientation lock do not outlive the attempt.
                    deviceListEnable = true;

                    //Turn off connecting (progress) screen
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    unlockScreenOrientation();
                }
            } else {
                // Reached when the fragment was paused or detached during the attempt.
                ToastUtils.showLong("Bluetooth connection failed, please restart the App or unplug OBD2 adapter and try again");
                deviceListEnable = true;

                //Turn off connecting (progress) screen
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
            // Releases the orientation on every path, including the detached one; it does nothing
            // once the activity is gone.
            unlockScreenOrientation();
        }
    }

    /*
     * Asks users if wants to send OBD stat & show the status in a pop up window
     */
    private void prepareDataCollectPopup() {
        // The popup is built again once dismissed; later calls leave a showing window as it is.
        if (pw != null && pw.isShowing()) {
        } else {
            // The connecting dialog is closed before the popup is shown over the fragment view.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.fragment_report,(ViewGroup) getView().findViewById(R.id.popup_element));

            //Set the pop up window size based on screen size
            int screenWidth = UIUtils.getScreenDimension(getActivity()).x;
            int screenHeight = UIUtils.getScreenDimension(getActivity()).y;
            // Landscape gets half the width and nine tenths of the height; for example, 1920x1080
            // gives 960x972. Portrait uses 7/11 and 12/17, so 1080x1920 gives 687x1355. The
            // multiplication runs before the integer division.
            if (screenWidth > screenHeight) {
                pw = new PopupWindow(layout, (screenWidth / 2), (screenHeight * 9 / 10), true);
            } else {
                pw = new PopupWindow(layout, (screenWidth * 7 / 11), (screenHeight * 12 / 17), true);
            }

            shareButton = layout.findViewById(R.id.buttonShare);
            shareButton.setText("Collect Data");
            // The report layout's share and save buttons are relabelled to offer either collection
            // or dismissal.
            shareButton.setOnClickListener(data_collect_button_click_listener);

            saveButton = layout.findViewById(R.id.buttonSave);
            saveButton.setText("No Thanks");
            saveButton.setOnClickListener(close_button_click_listener);

            //Displays the popup window
            pw.setOutsideTouchable(true);
            pw.setTouchable(true);
            pw.setBackgroundDrawable(new ColorDrawable());
            // Anchored to the fragment's root view, so the view must still exist when this runs.
            pw.showAtLocation(getView(), Gravity.CENTER, 0, 0);

            //Add some explanation & Status
            TextView view = layout.findViewById(R.id.view);
            view.setText("\nYour vehicle did not respond to known hybrid protocol\n\n  Would you like to collect OBD2 data and send over to Acme Diagnostics for further analysis? This will enable us to support your vehicle in the near future.\n\n\n");
            view.setGravity(Gravity.CENTER);
            TextView status = layout.findViewById(R.id.view2);
            status.setText("This data collection might take up to 5 minutes, please keep the App running till finish.");
        }
    }

    /*
     * dismiss popup
     */
    private View.OnClickListener close_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses only when the window is showing; pw is assigned before either button can
            // be pressed.
            if (pw.isShowing()) pw.dismiss();
        }
    };

    /*
     * Collect the OBD2 data and send it by e-mail
     */
    private View.OnClickListener data_collect_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks isAdded because the task needs the activity for its dialog and its storage
            // path.
            if (isAdded()) {
                new dataCollection().execute();
            }
        }
    };

    private class dataCollection extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when readOBD2 throws or returns null, and onPostExecute reports that as a
         * failure.
         */
        Uri mPath = null;

        @Override
        protected void onPreExecute() {
            lockScreenOrientation();
            // Replaces progress with a new dialog; the popup stays open behind it until collection
            // succeeds.
            progress = ProgressDialog.show(getActivity(), "Collecting...", "Collecting data, this might take up to 5 minutes, please wait.");
        }

        @Override
        protected Void doInBackground(Void... params)  //while the progress dialog is shown, the data is collected in background
        {
            try {
                mPath = readOBD2();
            } catch (Exception e) {
                // Any exception, including IO errors and interruptions, ends up in lastError for
                // the failure toast.
                btInstance.lastError = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            //Turn off connecting (progress) screen
            if (progress.isShowing()) {
                progress.dismiss();
            }

            //Display message to user
            if (mPath == null) {
                // On failure the popup is left open, so the user can try again or dismiss it.
                ToastUtils.showLong("OBD2 data collection failed, error: " + btInstance.lastError);
                unlockScreenOrientation();
                return;
            }

            //Collect data success, send email
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OBD2 date collection");
            // The CSV is attached as a file Uri with a read grant, and the chooser lets the user
            // pick the mail app.
            emailIntent.putExtra(Intent.EXTRA_STREAM, mPath);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear support,\n Please find attachment the OBD2 data collection for vehicle with VIN number: " + btInstance.getVIN());
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(emailIntent, "Send email..."));

            //Close the PopUp Pending Window
            if (pw.isShowing()) {
                pw.dismiss();
            }

            unlockScreenOrientation();
        }
    }

    /*
     * Resets the adapter, then collects the OEM pid data
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public Uri readOBD2() throws IOException, InterruptedException {
        // obd is set only once ConnectBT got past the socket. Without it there is nothing to
        // query, and the caller reports a failure.
        if (this.obd == null) {
            return null;
        }

        //Reset ELM & Disable Line feeds
        obd.runInitCheck("ATZ", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());

        // The three setup commands go out in this order, each through runInitCheck, before the
        // dump starts.
        obd.runInitCheck("ATL0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
        obd.runInitCheck("ATSTFF", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());

        return readOBD2_loop();
    }

    /*
     * Queries the OEM pids under headers 7D2 and 747 and writes the replies to a csv file
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public Uri readOBD2_loop() throws IOException, InterruptedException {
        StringBuilder builder;
        StringBuilder builder1;
        TalnevanBaseCmd miscObd;
        Uri path = null;

        //Create File
        try {
            Date date = new Date();

            // Minute resolution with HH (24-hour clock). The stream opens in append mode, so a run
            // that yields the same name adds rows to the existing file.
            String mDateFormat = "yyyy-MM-dd_HH-mm";
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(mDateFormat);
            String mDateTime = mSimpleDateFormat.format(date);
            String mPath = FileAccessPermission.getStoragePath(getActivity()) + File.separator + "OBD2data_" + mDateTime + ".csv";
            File obd2Data = new File(mPath);
            path = Uri.fromFile(obd2Data);
            // Append mode: a run that produces the same file name adds its rows to the existing
            // file instead of replacing it.
            stream = new FileOutputStream(obd2Data, true);

            builder = new StringBuilder();
            // Reuses the connection's command object, so the socket from ConnectBT must still be
            // open.
            miscObd = this.obd;

            // The header is set once before the loop and applies to every query in it.
            miscObd.runInitCheck("ATSH7D2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            // i runs from 6144 through 8190, which is 2047 queries per header. Each command is
            // "22", the hex of 34, followed by i in lowercase hex: i = 6144 gives "221800", and
            // the last gives "221ffe".
            for (int i = 6144; i < 8191; i++) {
                int value = 34;
                String hexValue1 = Integer.toHexString(value);
                String hexValue2 = Integer.toHexString(i);
                // runNoErrorCheck is used so that one unanswered query does not stop the dump.
                // Each CSV row is the command, a comma, then getCalculatedResult.
                miscObd.runNoErrorCheck(hexValue1 + hexValue2, btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                builder.append(hexValue1 + hexValue2 + "," + miscObd.getCalculatedResult());
                builder.append("\n");
            }
            // A header's rows are written in one go after its loop ends. An exception inside the
            // loop skips this write and goes straight to the finally block.
            writeToFile(builder);
            builder1 = new StringBuilder();

            // The same query range runs again under the second header, with a separate builder
            // collecting its rows.
            miscObd.runInitCheck("ATSH747", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            for (int i = 6144; i < 8191; i++) {
                int value = 34;
                String hexValue1 = Integer.toHexString(value);
                String hexValue2 = Integer.toHexString(i);
                miscObd.runNoErrorCheck(hexValue1 + hexValue2, btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                builder1.append(hexValue1 + hexValue2 + "," + miscObd.getCalculatedResult());
                builder1.append("\n");
            }
            writeToFile(builder1);
        } finally {
            // Flush & close stream
            if (stream != null) {
                // Runs even when a query throws, and the exception still reaches dataCollection,
                // which leaves mPath null.
                stream.flush();
                stream.close();
            }
        }
        // The file Uri is returned only when both blocks ran; it was computed before any write.
        return path;
    }

    /*
     * Write to data file
     */
    private void writeToFile(StringBuilder builder) {
        try {
            if (stream != null) {
                // Writes the builder's text as bytes in the platform default charset, then empties
                // the builder.
                stream.write(builder.toString().getBytes());
                builder.setLength(0);
            }
        } catch (IOException ex) {
            Log.e("Exception", "File write failed: " + ex.getMessage());
            // Write errors are reported but not thrown, so readOBD2_loop carries on and still
            // returns the path.
            ToastUtils.showLong("Error writing file: " + ex.getMessage());
        }
    }

    /*
     * get string
     *
     * @param resId
     * @return
     */
    private String getResourceString(int resId){
        // Returns "" once the fragment is detached, so messages built from it afterwards lose that
        // text instead of throwing.
        if(isAdded()) {
            return getResources().getString(resId);
        } else {
            return "";
        }
    }

    /*
     * Update Drawer
     */
    private void updateDrawer() {
        MainActivity activity = (MainActivity) getActivity();
        // Locks the drawer and hides the navigation icon while the device list is shown.
        activity.setDrawerLocked(true);
        activity.hideNavigationIcon();
        activity.setActionBarTitle(getResourceString(R.string.app_name));
    }

    /*
     * freeze the screen & prevent flipping screen
     */
    private void lockScreenOrientation() {
        // Locks the screen to its current orientation; anything that is not portrait is treated as
        // landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /*
     * unfreeze the orientation
     */
    private void unlockScreenOrientation() {
        // Can run after the fragment has detached, when getActivity returns null.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
