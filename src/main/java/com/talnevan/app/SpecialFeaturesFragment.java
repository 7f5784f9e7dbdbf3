/*
 * Fragment screen for OBD-II special functions: reading and clearing battery and engine trouble
 * codes, sending fixed diagnostic commands for traction control and maintenance mode, toggling two
 * chime settings, and running a background loop that reads battery temperature and sets a fan
 * speed. Button handlers call synchronized methods. Each picks an ELM327-style header with ATSH
 * from the global vehicleGeneration string, sends a payload through the shared obd command object
 * over btInstance.socket, and usually restores the default header with resetHeader afterward. The
 * fan loop is an AsyncTask started from onStart, onResume or the fan checkbox, and stopped through
 * isOperationCanceled or cancel from onPause, onStop or the checkbox.
 * GlobalInstance.fanSpeedVolume holds the seek bar value, with -1 meaning fan control is off, and
 * is saved to SharedPreferences.
 */
package com.talnevan.app;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.talnevan.obd.TalnevanBaseCmd;
import com.talnevan.obd.Toyota.InfoCenterAllInOne;
import com.talnevan.services.GetVehicleErrorCode;
import com.talnevan.services.GlobalInstance;

import app.battery2.FanController;
import app.obd.BlockTemperatureCommand;
import app.obd.command.TemperatureCommand;
import app.obd.probe.ObdConnection;
import battery.telemetry.BlockTemperature;
import gen3.Gen3TemperatureCommand;
import obd.CommandRunner;

import java.io.IOException;
import java.io.InputStream;

public class SpecialFeaturesFragment extends Fragment {
    Button btnClearHV, btnClearEngine;
    Button btnReadHV, btnReadEngine;
    Button btnDisableTraction, btnMaintenanceMode;
    TextView information;
    CheckBox checkFan, chkDisRevBeep;
    CheckBox chkDisableSB;
    SeekBar mSeeker;

    /**
     * The current fan task. A new instance is created for each start because an AsyncTask can be
     * executed only once.
     */
    runBattFan mBattFan;
    GlobalInstance btInstance;
    /**
     * Stop flag polled by the fan loop on each pass. It is set by onPause, onStop, disabling the
     * checkbox and a failed temperature read, and cleared by onStart, onResume and enabling the
     * checkbox.
     */
    private boolean isOperationCanceled = false;
    /**
     * Command object taken from GlobalInstance.obdinfo in onStart. Every send goes through it, and
     * its last reply is read back through getFormattedResult or getCalculatedResult.
     */
    TalnevanBaseCmd obd;
    /**
     * Built by initTempCmd in the fan task's onPreExecute and read by doInBackground; it is not
     * built when isGen1 is set.
     */
    CommandRunner temperatureCmd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_special_features, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Only view lookups happen here; all listeners are attached in onStart, so they are
        // created again each time the fragment starts.
        information = view.findViewById(R.id.information);

        btnReadHV = view.findViewById(R.id.button_hv_dtc);
        btnReadEngine = view.findViewById(R.id.button_engine_dtc);
        btnClearHV = view.findViewById(R.id.buttonCleanHV);
        btnClearEngine = view.findViewById(R.id.buttonCleanEngine);
        btnDisableTraction = view.findViewById(R.id.turnOffTractionCtl);
        btnMaintenanceMode = view.findViewById(R.id.maintenanceMode);
        checkFan = view.findViewById(R.id.fanSpeed);
        chkDisRevBeep = view.findViewById(R.id.disableReverseBeep);
        chkDisableSB = view.findViewById(R.id.disableSeatBeltBeep);

        mSeeker = view.findViewById(R.id.fanSeeker);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The host activity must be a MainActivity, or the cast inside updateDrawer throws
        // ClassCastException.
        updateDrawer();
        btInstance = GlobalInstance.getInstance();
        isOperationCanceled = false;

        // A single editor shared by the fan checkbox and seek bar listeners below; apply queues
        // each write without blocking the UI thread.
        final SharedPreferences.Editor mEditor = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE).edit();

        try {
            // The shared InfoCenterAllInOne is created only once. If creating it or reading its
            // obd fails, the error is logged and obd keeps whatever value it had.
            if (GlobalInstance.obdinfo == null) {
                GlobalInstance.obdinfo = new InfoCenterAllInOne();
            }
            obd = GlobalInstance.obdinfo.obd;
        } catch (Exception e) {
            Log.d("onCreate error", e.getMessage());
        }

        // Both reads below switch the adapter to header 7C0, so resetHeader at the end of this
        // block restores the default header. If any step throws, the fan state and the header
        // reset are skipped, but the listeners below are still registered.
        try {
            // setChecked does not fire OnClickListener, so restoring the boxes from the car sends
            // no write command back.
            chkDisRevBeep.setChecked(readDisableReverseBeep());
            chkDisableSB.setChecked(readDisableSeatBeltBeep());

            // A value of -1 means fan control was off; any value from 0 upward is a saved seek bar
            // position.
            if (GlobalInstance.fanSpeedVolume > -1) {
                checkFan.setChecked(true);
                // The label is set by hand here because the seek bar listener is attached later in
                // this method, so setProgress below does not update it. Example: progress 50 gives
                // (50+25)/2.5 = 30 °C, or 75*0.72+32 = 86 °F. The Fahrenheit formula is the
                // Celsius one times 1.8 plus 32.
                if (btInstance.isUnitMetric()) {
                    checkFan.setText(getResourceString(R.string.feature_batt_temp_c) + " " + Math.round((GlobalInstance.fanSpeedVolume + 25) / 2.5));
                } else {
                    checkFan.setText(getResourceString(R.string.feature_batt_temp_f) + " " + Math.round((GlobalInstance.fanSpeedVolume + 25) * 0.72 + 32));
                }
                mSeeker.setProgress(GlobalInstance.fanSpeedVolume);
                mSeeker.setEnabled(true);
                // In demo mode the box and bar are restored but no fan task is started.
                if (!btInstance.isDemoMode()) {
                    mBattFan = new runBattFan();
                    mBattFan.execute();
                }
            } else {
                checkFan.setChecked(false);
                mSeeker.setEnabled(false);
            }
            this.resetHeader();
        } catch (InterruptedException e) {
            Log.d("readDisableSignal", e.getMessage());
        } catch (IOException e) {
            Log.d("readDisableSignal", e.getMessage());
        }

        btnReadHV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ReadHVError();
                } catch (InterruptedException e) {
                    Log.d("Read battery DTC error", e.getMessage());
                } catch (IOException e) {
                    Log.d("Read battery DTC error", e.getMessage());
                }
            }
        });

        btnReadEngine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ReadEngineError();
                } catch (InterruptedException e) {
                    Log.d("Read engine DTC error", e.getMessage());
                } catch (IOException e) {
                    Log.d("Read engine DTC error", e.getMessage());
                }
            }
        });

        btnClearHV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    clearHVDTC();
                } catch (InterruptedException e) {
                    Log.d("ClearHVDTC error", e.getMessage());
                } catch (IOException e) {
                    Log.d("ClearHVDTC error", e.getMessage());
                }
            }
        });

        btnClearEngine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    clearEngineDTC();
                } catch (InterruptedException e) {
                    Log.d("ClearHVDTC error", e.getMessage());
                } catch (IOException e) {
                    Log.d("ClearHVDTC error", e.getMessage());
                }
            }
        });

        checkFan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo mode only toggles the bar. setProgress(50) updates fanSpeedVolume through
                // onProgressChanged only when the progress actually changes, because SeekBar calls
                // its listener only on a change.
                if (btInstance.isDemoMode()) {
                    if (mSeeker.isEnabled()) {
                        mSeeker.setEnabled(false);
                        GlobalInstance.fanSpeedVolume = -1;
                    } else {
                        mSeeker.setProgress(50);
                        mSeeker.setEnabled(true);
                    }
                    return;
                }

                // This branch is chosen by the isGen1 flag, not by the vehicleGeneration string
                // used elsewhere.
                if (GlobalInstance.isGen1) {
                    ToastUtils.showLong("This feature is currently not available for Prius Gen1");
                    if (mSeeker.isEnabled()) {
                        mSeeker.setEnabled(false);
                    }
                } else {
                    if (mSeeker.isEnabled()) {
                        // The flag stops the loop at its next check. cancel(true) also interrupts
                        // a sleeping task so it ends at once.
                        isOperationCanceled = true;
                        if (mBattFan != null && mBattFan.getStatus() == AsyncTask.Status.RUNNING) {
                            mBattFan.cancel(true);
                        }
                        mSeeker.setEnabled(false);
                        // -1 marks fan control off and is what gets saved under "fanSpeed" below.
                        GlobalInstance.fanSpeedVolume = -1;
                    } else {
                        isOperationCanceled = false;
                        // The first enable starts at 50, which the label shows as 30 °C or 86 °F.
                        if (GlobalInstance.fanSpeedVolume < 0) {
                            GlobalInstance.fanSpeedVolume = 50;
                        }
                        // This setProgress triggers onProgressChanged when the value differs,
                        // which also saves it and rewrites the label.
                        mSeeker.setProgress(GlobalInstance.fanSpeedVolume);
                        mSeeker.setEnabled(true);

                        mBattFan = new runBattFan();
                        mBattFan.execute();
                    }
                    // The current value is saved on both enable and disable, so onStart restores
                    // the same state next time.
                    mEditor.putInt("fanSpeed", GlobalInstance.fanSpeedVolume);
                    mEditor.apply();
                }
            }
        });

        mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs for programmatic setProgress calls (fromUser false), so every
                // change is saved, including the restore in the checkbox handler. Example:
                // progress 0 shows (0+25)/2.5 = 10 °C or 25*0.72+32 = 50 °F.
                if (btInstance.isUnitMetric()) {
                    checkFan.setText(getResourceString(R.string.feature_batt_temp_c) + " " + Math.round((progress + 25) / 2.5));
                } else {
                    checkFan.setText(getResourceString(R.string.feature_batt_temp_f) + " " + Math.round((progress + 25) * 0.72 + 32));
                }
                // seekBar.getProgress() equals the progress argument here, so fanSpeedVolume
                // tracks every move of the bar.
                GlobalInstance.fanSpeedVolume = seekBar.getProgress();
                mEditor.putInt("fanSpeed", GlobalInstance.fanSpeedVolume);
                mEditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btnDisableTraction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    disableTractionControl();
                } catch (InterruptedException e) {
                    Log.d("disTraction error", e.getMessage());
                } catch (IOException e) {
                    Log.d("disTraction error", e.getMessage());
                }
            }
        });

        btnMaintenanceMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    enterMaintenanceMode();
                } catch (InterruptedException e) {
                    Log.d("Maintenance mode error", e.getMessage());
                } catch (IOException e) {
                    Log.d("Maintenance mode error", e.getMessage());
                }
            }
        });

        // CompoundButton toggles its checked state before calling the click listener, so
        // disableReverseBeep sees the new state. The same applies to the seat belt box below.
        chkDisRevBeep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    disableReverseBeep();
                } catch (InterruptedException e) {
                    Log.d("disRev beep error", e.getMessage());
                } catch (IOException e) {
                    Log.d("disRev beep error", e.getMessage());
                }
            }
        });

        chkDisableSB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    disableSeatBeltBeep();
                } catch (InterruptedException e) {
                    Log.d("disDrv SB error", e.getMessage());
                } catch (IOException e) {
                    Log.d("disDrv SB error", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause without a stop has cancelled fan control; it starts again as in onStart.
        if (isOperationCanceled && GlobalInstance.fanSpeedVolume > -1 && !btInstance.isDemoMode()) {
            // The flag is cleared before execute so the new loop does not exit on its first check.
            // onStart has already cleared it, so the onResume that follows onStart does not start
            // a second task.
            isOperationCanceled = false;
            mBattFan = new runBattFan();
            mBattFan.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fan control runs only while the fragment is visible, and onResume or onStart restarts
        // it from fanSpeedVolume.
        this.isOperationCanceled = true;
        try {
            if ((mBattFan != null) && !mBattFan.isCancelled()) {
                mBattFan.cancel(true);
            }
        } catch (Exception e) {
            Log.d("OBD2 onPause error", e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This repeats onPause's stop. After the pause's cancel, isCancelled is already true, so
        // only the flag is set again.
        this.isOperationCanceled = true;
        try {
            if ((mBattFan != null) && !mBattFan.isCancelled()) {
                mBattFan.cancel(true);
            }
        } catch (Exception e) {
            Log.d("OBD2 onStop error", e.getMessage());
        }
    }

    /**
     * Synchronized on the fragment, the same lock the fan loop takes, so this read never
     * interleaves with a temperature or fan command.
     */
    public synchronized void ReadHVError() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            information.setText("HV Battery ECU error code: P3000, P3019, B2799, P1234, C7777");
            return;
        }

        String result = GetVehicleErrorCode.GetBatteryErrors(btInstance);
        // An empty reply is replaced by the bad-adapter explanation only when isOBDBad was set
        // earlier.
        result = badCloneOverwrite(result);

        // Any result shorter than four characters, such as an empty reply, is reported as no code.
        if (result.length() < 4) {
            information.setText("no HV Battery ECU error code found");
        } else {
            information.setText("HV Battery ECU error code: " + result);
        }
    }

    public synchronized void ReadEngineError() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            information.setText("No engine ECU error code found");
            return;
        }

        String result = GetVehicleErrorCode.GetEngineErrors(btInstance);
        result = badCloneOverwrite(result);

        if (result.length() < 4) {
            information.setText("No engine ECU error code found");
        } else {
            information.setText("Engine code: " + result);
        }

        // The result is logged after either branch, including the no-code case.
        Log.i("Engine DTC", "Engine error code: " + result);
    }

    public synchronized void clearHVDTC() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            information.setText("HV Battery error code cleared");
            return;
        }

        // vehicleGeneration must be non-null, because a switch on a null String throws
        // NullPointerException. default sits with Gen2, but Java uses it only when no label
        // matches, so Gen2_5 through Gen4_5 still reach their own cases.
        switch (GlobalInstance.vehicleGeneration) {
            case "Gen1":
                //set TX address
                obd.runInitCheck("ATSH8410F1", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                obd.runNoErrorCheck("04", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //clear DTC
                break;
            // Gen2 and any unlisted value send the clear twice: first under header 7E2, then under
            // 7E3, each header set just before its 04.
            case "Gen2":
            default:
                //set TX address
                //Battery ECU address in Gen2/3 is 7E2
                obd.runInitCheck("ATSH7E2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                obd.runNoErrorCheck("04", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //clear DTC

                //Battery ECU address in Gen2/3 is 7E2, interface ECU is 7E3
                obd.runInitCheck("ATSH7E3", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                obd.runNoErrorCheck("04", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //clear DTC
                break;
            case "Gen2_5":
            case "Gen3":
                //set TX address
                //Battery ECU address in Gen2/3 is 7E2
                obd.runInitCheck("ATSH7E2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                obd.runNoErrorCheck("04", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //clear DTC
                break;
            // 7DF is the OBD-II functional broadcast request ID, so the clear is addressed to
            // every listening ECU rather than one.
            case "Gen4":
            case "Gen4_5":
                //set TX address
                obd.runInitCheck("ATSH7DF", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                obd.runNoErrorCheck("04", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //clear DTC
                break;
        }
        // This restores the per-generation default header. The header last set above differs from
        // that default for Gen1 (8410F1 against 84D5F1) and for Gen4 and Gen4_5 (7DF against 7D2
        // and 747).
        resetHeader();
        information.setText("HV error code cleared, you might also need to disconnect 12V battery for 5 minutes.");
    }

    public synchronized void clearEngineDTC() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            information.setText("Engine ECU error code cleared");
            return;
        }

        //set TX address
        if (GlobalInstance.vehicleGeneration.contains("Gen4")) {
            // contains matches both Gen4 and Gen4_5. Gen1 below is matched ignoring case, unlike
            // the exact switch labels elsewhere, and every other value uses 7E0.
            obd.runInitCheck("ATSH7DF", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
        } else {
            if (GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen1") == 0) {
                obd.runInitCheck("ATSH8410F1", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            } else {
                obd.runInitCheck("ATSH7E0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            }
        }

        obd.runNoErrorCheck("04", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //clear DTC

        information.setText("Engine error code cleared");
        // The header is reset after the message is set, so an exception here leaves the cleared
        // message on screen.
        resetHeader();
    }

    /**
     * The header table here is identical to resetHeader's, so the adapter is left on the default
     * header and no resetHeader call follows.
     */
    public synchronized void disableTractionControl() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            ToastUtils.showLong(getResourceString(R.string.feature_disable_traction_control));
            return;
        }

        switch (GlobalInstance.vehicleGeneration) {
            case "Gen1":
                obd.runInitCheck("ATSH84D5F1", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen2":
            default:
                //set TX address
                obd.runInitCheck("ATSH7E3", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen2_5":
            case "Gen3":
                //set TX address
                obd.runInitCheck("ATSH7E2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen4":
                //set TX address
                obd.runInitCheck("ATSH7D2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen4_5":
                //set TX address
                obd.runInitCheck("ATSH747", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
        }

        obd.runNoErrorCheck("30610040", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //Send commands
        // The toast follows whatever reply comes back; only an exception from the send skips it.
        ToastUtils.showLong("Traction control disabled, restart the car to reset");
    }

    /**
     * Same header table as disableTractionControl and resetHeader; only the payload sent afterward
     * differs.
     */
    public synchronized void enterMaintenanceMode() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            ToastUtils.showLong(getResourceString(R.string.feature_maintenance_mode));
            return;
        }

        switch (GlobalInstance.vehicleGeneration) {
            case "Gen1":
                //set TX address
                obd.runInitCheck("ATSH84D5F1", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen2":
            default:
                //set TX address
                obd.runInitCheck("ATSH7E3", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen2_5":
            case "Gen3":
                //set TX address
                obd.runInitCheck("ATSH7E2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen4":
                //set TX address
                obd.runInitCheck("ATSH7D2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen4_5":
                //set TX address
                obd.runInitCheck("ATSH747", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
        }

        obd.runNoErrorCheck("30610080", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //Send commands
        ToastUtils.showLong("Entering maintenance mode, be sure the car is not in READY mode");
    }

    public synchronized void disableReverseBeep() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            return;
        }

        // Gen1 and Gen2 are matched ignoring case. The box is unchecked to undo the toggle the
        // click just made, so it never shows a setting that was not written.
        if ((GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen1") == 0) ||
            (GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen2") == 0)) {
            chkDisRevBeep.setChecked(false);
            ToastUtils.showLong("This feature is currently not available for Prius " + GlobalInstance.vehicleGeneration);
            return;
        }

        // Checked writes 3BAC40 and unchecked writes 3BAC00. readDisableReverseBeep reports true
        // when the read-back pair equals 0x40 (64), the last pair of the checked payload.
        if (chkDisRevBeep.isChecked()) {
            //set TX address
            obd.runInitCheck("ATSH7C0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            obd.runNoErrorCheck("3BAC40", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //Send commands

            // A reply containing DATA in any case marks the adapter bad globally. That flag
            // changes how badCloneOverwrite shows empty trouble-code reads afterward.
            if (obd.getCalculatedResult().toUpperCase().contains("DATA")) {
                GlobalInstance.isOBDBad = true;
                ToastUtils.showLong(getResources().getString(R.string.obd2_bad_explain));
            }
        } else {
            //set TX address
            obd.runInitCheck("ATSH7C0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            obd.runNoErrorCheck("3BAC00", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //Send commands
        }
        // Both branches leave header 7C0 set, so the default header is restored for the next
        // command on the adapter.
        resetHeader();
    }

    public synchronized void disableSeatBeltBeep() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            return;
        }

        // As in disableReverseBeep, Gen1 and Gen2 undo the toggle and send nothing.
        if ((GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen1") == 0) ||
            (GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen2") == 0)) {
            chkDisableSB.setChecked(false);
            ToastUtils.showLong("This feature is currently not available for Prius " + GlobalInstance.vehicleGeneration);
            return;
        }

        // Checked writes a payload ending in 00, which readDisableSeatBeltBeep reports as set
        // (setting == 0). Unchecked sends two commands in order under the same header.
        if (chkDisableSB.isChecked()) {
            //set TX address
            obd.runInitCheck("ATSH7C0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            obd.runNoErrorCheck("3BA700", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //Send commands
        } else {
            //set TX address
            obd.runInitCheck("ATSH7C0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            obd.runNoErrorCheck("3BA7E0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());

            obd.runNoErrorCheck("3BA7C0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
        }
        resetHeader();
    }

    /**
     * Demo mode and Gen1 or Gen2 return false without any I/O. Otherwise the adapter is left on
     * header 7C0, and onStart calls resetHeader after both reads.
     */
    synchronized boolean readDisableReverseBeep() throws IOException, InterruptedException {
        String formatted;
        int setting;

        if (btInstance.isDemoMode()) {
            return false;
        }

        if ((GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen1") == 0) ||
            (GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen2") == 0)) {
            return false;
        }

        //set TX address
        obd.runInitCheck("ATSH7C0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
        obd.runNoErrorCheck("21AC", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //Send commands
        formatted = obd.getFormattedResult();

        // A reply shorter than six characters is read as not set rather than failing in substring.
        if (formatted.length() < 6) {
            return false;
        }

        // Characters 4 and 5 are parsed as hex. A reply with 40 there gives 64 and so true; 00
        // there gives 0 and false.
        setting = Integer.parseInt(formatted.substring(4, 6), 16);
        return setting == 64;

    }

    /**
     * Same flow as readDisableReverseBeep, with a different read payload and a different value
     * counted as set.
     */
    synchronized boolean readDisableSeatBeltBeep() throws IOException, InterruptedException {
        String formatted;
        int setting;

        if (btInstance.isDemoMode()) {
            return false;
        }

        if ((GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen1") == 0) ||
                (GlobalInstance.vehicleGeneration.compareToIgnoreCase("Gen2") == 0)) {
            return false;
        }

        //set TX address
        obd.runInitCheck("ATSH7C0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
        obd.runNoErrorCheck("21A7", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream()); //Send commands
        formatted = obd.getFormattedResult();

        if (formatted.length() < 6) {
            return false;
        }

        // Here the test is inverted from the reverse-beep read: 00 at characters 4 and 5 gives 0
        // and so true, and 40 gives 64 and false.
        setting = Integer.parseInt(formatted.substring(4, 6), 16);
        return setting == 0;
    }

    /**
     * Fan control task: onPreExecute sets the header and builds the temperature command, then
     * doInBackground loops reading the temperature and setting the fan until stopped.
     */
    private class runBattFan extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground. If it throws, the error is
            // shown as a toast and doInBackground still runs, with whatever temperatureCmd was
            // left from before.
            try {
                if (GlobalInstance.isGen1) {
                    // Gen1 returns here without building temperatureCmd.
                    return;
                }

                resetHeader();
                initTempCmd();
            } catch (Exception err) {
                ToastUtils.showLong("runBattFan error: " + err.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The loop ends when the socket drops, the fragment's stop flag is set, or the
                // task is cancelled. Each condition is checked once per pass.
                while (btInstance.isSocketConnected() && !isOperationCanceled && !isCancelled()) {
                    // The read and the fan command hold the fragment's lock, as the button
                    // commands do, so their headers and replies never interleave on the adapter.
                    synchronized (SpecialFeaturesFragment.this) {
                        // A 0f result is treated as a failed read, so an exact reading of zero
                        // also stops the loop.
                        float temperature = FanController.getAvgTemperature(temperatureCmd, ObdConnection.getInstance());
                        if (temperature == 0f) {
                            //Error occurs.
                            isOperationCanceled = true;
                            break;
                        }

                        FanController.setFanSpeed(ObdConnection.adapter.adapter, ObdConnection.getInstance(), temperature);
                    }
                    // The sleep is outside the lock, so button commands can use the adapter
                    // between passes. cancel(true) interrupts it, which lands in the catch below.
                    Thread.sleep(2400);
                }
            } catch (Exception ex) {
                Log.d("Fan Speed ", ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Returns an empty string when the fragment is not attached, because getResources on a
     * detached android.app.Fragment throws IllegalStateException.
     */
    private String getResourceString(int resId) {
        if (isAdded()) {
            return getResources().getString(resId);
        }
        return "";
    }

    /**
     * Unlocks the navigation drawer, sets the action bar title and shows the drawer indicator on
     * the host MainActivity.
     */
    private void updateDrawer() {
        MainActivity activity = (MainActivity) getActivity();
        //Unlock drawer
        activity.setDrawerLocked(false);
        //set fragment title
        activity.setActionBarTitle(getResourceString(R.string.menu_batt_special_features));
        activity.enableDrawerIndicator();
    }

    /**
     * Per-generation default header table, also used by the fan task before its first read.
     * Unlisted values fall to the 7E3 default, like Gen2.
     */
    private synchronized void resetHeader() throws IOException, InterruptedException {
        if (btInstance.isDemoMode()) {
            return;
        }

        switch (GlobalInstance.vehicleGeneration) {
            case "Gen1":
                //set TX address
                obd.runInitCheck("ATSH84D5F1", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen2":
            default:
                //set TX address
                obd.runInitCheck("ATSH7E3", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen2_5":
            case "Gen3":
                //set TX address
                obd.runInitCheck("ATSH7E2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen4":
                obd.runInitCheck("ATSH7D2", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
            case "Gen4_5":
                obd.runInitCheck("ATSH747", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
                break;
        }
    }

    /**
     * Only an empty result is replaced, and only when isOBDBad is set; any non-empty reply passes
     * through unchanged.
     */
    public String badCloneOverwrite(String inputResult) {
        //In demo mode,this part of the code is not running
        if (GlobalInstance.isOBDBad && inputResult.isEmpty() ) {
            inputResult = getResources().getString(R.string.obd2_bad_explain);
        }
        return inputResult;
    }

    /**
     * Picks the temperature command class by generation. Gen2, Gen2_5 and unlisted values use
     * BlockTemperature. The unit flag and numOfBlocks are read when the command is built, so
     * changes take effect only when the next fan task starts.
     */
    public void initTempCmd() {
        switch (GlobalInstance.vehicleGeneration) {
            case "Gen1":
                temperatureCmd = new TemperatureCommand(btInstance.isUnitMetric());
                break;
            case "Gen3":
                temperatureCmd = new Gen3TemperatureCommand(btInstance.isUnitMetric());
                break;
            case "Gen4":
            case "Gen4_5":
                temperatureCmd = new BlockTemperatureCommand(GlobalInstance.numOfBlocks, btInstance.isUnitMetric());
                break;
            case "Gen2":
            case "Gen2_5":
            default:
                temperatureCmd = new BlockTemperature(btInstance.isUnitMetric(), GlobalInstance.numOfBlocks);
                break;
        }
    }
}
