/*
 * Runs a vehicle-control screen that sends diagnostic requests over a shared ObdConnection: it
 * reads and clears engine and HV battery trouble codes, writes reverse-beep and seat-belt
 * settings, disables traction control, enters maintenance mode, and runs a background loop that
 * sets the battery fan from average temperature. onViewCreated binds the views, then onStart
 * fetches the connection and command runner, reads the beep states, restores the fan from
 * ObdConnection.fanSpeed and wires the click listeners. The action methods return early in demo
 * mode; otherwise most of them execute an AsyncTask and then HeadResetTask. Each action task
 * pauses the fan loop in onPreExecute, and HeadResetTask's onPostExecute resumes it after the
 * action has run on the serial executor. State is shared through static ObdConnection fields
 * (protocol, generation flags, fanSpeed, initialized) and through fanStopped and fanPaused, which
 * both the UI thread and the fan loop read and write.
 */
package app.battery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ecu.VehicleDataReader;
import app.obd.BlockTemperatureCommand;
import app.obd.command.TemperatureCommand;
import app.obd.probe.BatteryReader;
import app.obd.probe.ObdConnection;
import app.battery2.FanController;
import app.battery2.ObdDecoder;
import battery.telemetry.BlockTemperature;

import com.blankj.utilcode.util.ToastUtils;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;

import obd.CommandRunner;
import gen3.Gen3TemperatureCommand;

import java.io.IOException;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The tasks are non-static inner classes that read and write this fragment's fields directly, so
 * each task holds a reference to the fragment while it runs.
 */
public class ObdControlFragment extends Fragment {
    /**
     * Stop flag that FanControlTask polls on its background thread. pauseFan, the fan checkbox,
     * onStop and the loop itself set it; the loop sets it when a reading averages zero. It is
     * cleared again before a new loop is started.
     */
    private boolean fanStopped = false;
    /**
     * Records that an action task paused a running fan, so resumeFan knows to restart the fan once
     * HeadResetTask finishes. It stays true across several pauses in a row because pauseFan also
     * re-pauses when this flag is already set.
     */
    private boolean fanPaused = false;
    CheckBox reverseBeepBox;
    CheckBox seatBeltBox;
    CheckBox fanCheckBox;
    /**
     * Taken from ObdConnection.adapter in onStart and used by the beep, clear, traction,
     * maintenance, header and fan tasks to set the adapter header and send requests; the beep
     * write tasks read its last result in onPostExecute.
     */
    CommandRunner commandRunner;
    /**
     * Declared as CommandRunner but holds whichever temperature command selectTemperatureCommand
     * picked; FanControlTask passes it to FanController on every loop pass.
     */
    CommandRunner temperatureCommand;
    /**
     * The ObdConnection singleton, fetched in onStart; its demo flag makes the action methods skip
     * the vehicle and show fixed text or nothing.
     */
    ObdConnection vehicle;
    TextView statusText;
    /**
     * The most recently started fan loop. It is replaced each time a loop starts, so only this one
     * can be cancelled by the checkbox or onStop.
     */
    FanControlTask fanTask;
    SeekBar fanSeekBar;
    Button clearEngineButton;
    Button clearHvButton;
    Button engineDtcButton;
    Button batteryDtcButton;
    Button tractionButton;
    Button maintenanceButton;
    FancyButton statusButton;

    /**
     * Called from each action task's onPreExecute on the UI thread, before that task's background
     * work is queued. Setting fanStopped makes a running fan loop exit at its next check, which
     * frees the serial AsyncTask executor for the queued action. setChecked does not fire the
     * checkbox's click listener, so ObdConnection.fanSpeed and the saved preference keep the
     * user's value for resumeFan. When the fan was neither checked nor already paused, fanPaused
     * is cleared so that resumeFan leaves the fan off.
     */
    private void pauseFan() {
        if (fanCheckBox.isChecked() || fanPaused) {
            fanStopped = true;
            fanCheckBox.setChecked(false);
            fanSeekBar.setEnabled(false);
            fanPaused = true;
        } else {
            fanPaused = false;
        }
    }

    /**
     * Called from HeadResetTask.onPostExecute, which the serial executor reaches only after the
     * action task queued before it. The loop restarts only if pauseFan recorded a pause: the
     * slider is re-enabled at its kept progress and a fresh FanControlTask is started, because a
     * finished AsyncTask cannot be executed again.
     */
    private void resumeFan() {
        if (fanPaused) {
            fanStopped = false;
            fanCheckBox.setChecked(true);
            fanSeekBar.setEnabled(true);
            fanTask = new FanControlTask();
            fanTask.execute();
            fanPaused = false;
        }
    }

    /**
     * Returns an empty string when isAdded() is false, so callers never get null.
     */
    private String getStringSafe(final int resId) {
        if (isAdded()) {
            return getResources().getString(resId);
        }
        return "";
    }

    /**
     * Outside demo mode, queues HeadResetTask right after the caller's own task. The serial
     * executor runs it second, so its onPostExecute restarts a fan that the first task's
     * onPreExecute paused.
     */
    private void resetHeadUnitIfIdle() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            return;
        }
        new HeadResetTask().execute();
    }

    /**
     * Called on every onStart, so the drawer is unlocked and the title is reset each time the
     * screen comes back to the foreground.
     */
    private void configureToolbar() {
        // Whatever getActivity() returns must be a MainActivity, or this cast throws.
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.setDrawerLocked(false);
        mainActivity.setActionBarTitle(getStringSafe(R.string.menu_control));
        mainActivity.enableDrawerIndicator();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on every start; onStop reads this flag to decide whether to halt the fan loop.
        ObdConnection.connectedFlag = false;
        configureToolbar();
        vehicle = ObdConnection.getInstance();
        // Reset so that a loop started below, or by resumeFan, is not halted by a stop left over
        // from an earlier onStop or pause.
        fanStopped = false;
        // prefEditor is captured by the fan checkbox and slider listeners below. They write
        // fanSpeed under the key "fanSpeed" with apply(), which saves in the background.
        SharedPreferences prefs = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();


        // Creates the shared reader on first use. On failure the error is only logged and commandRunner
        // keeps its previous value.
        try {
            if (ObdConnection.adapter == null) {
                ObdConnection.adapter = new VehicleDataReader();
            }
            commandRunner = ObdConnection.adapter.adapter;
        } catch (Exception ex) {
            Log.d("onCreate error",ex.getMessage());
        }

try {


        // Both tasks go onto the serial executor. The beep-state read runs first, then
        // HeadResetTask, whose onPostExecute calls resumeFan; that call restarts a loop only if
        // fanPaused is still set from an earlier pause.
        new BeepStatusTask().execute();
        resetHeadUnitIfIdle();
        // fanSpeed holds the fan slider value here; a negative value means the fan is off.
        if (ObdConnection.fanSpeed > -1) {
            fanCheckBox.setChecked(true);


            // isUnitMetric() picks the label and formula. Progress 50 gives (50+25)/2.5 = 30 on the C
            // label, or (50+25)*0.72+32 = 86 on the F label.
            if (vehicle.isUnitMetric())
                fanCheckBox.setText(getStringSafe(R.string.command_temperature_c_label_short)
                        + " " + Math.round((ObdConnection.fanSpeed + 25) / 2.5)
                );
            else
                fanCheckBox.setText(getStringSafe(R.string.command_temperature_f_label_short)
                        + " " + Math.round((ObdConnection.fanSpeed + 25) * 0.72 + 32)
                );


            // setProgress fires onProgressChanged only when the value differs from the current
            // progress; the label has already been set above either way.
            fanSeekBar.setProgress(ObdConnection.fanSpeed);
            fanSeekBar.setEnabled(true);

            // In demo mode the checkbox, label and slider are restored, but no loop talks to the
            // vehicle.
            if (!vehicle.isDemo()) {
                fanTask = new FanControlTask();
                fanTask.execute();
            }
        } else {
            fanCheckBox.setChecked(false);
            fanSeekBar.setEnabled(false);
        }

} catch (InterruptedException | IOException ex) {
    Log.d("readDisableSignal", ex.getMessage());
}

        // Each button listener forwards to a public method and logs only the checked exceptions it
        // declares; errors inside the queued tasks are handled by those tasks' own catch blocks.
        batteryDtcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    readHvDtc();
                } catch (InterruptedException | IOException ex) {
                    Log.d("Read battery DTC error",ex.getMessage());
                }
            }
        });

        engineDtcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    readEngineDtc();
                } catch (InterruptedException | IOException ex) {
                    Log.d("Read engine DTC error",ex.getMessage());
                }
            }
        });

        clearHvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    clearHvDtc();
                } catch (InterruptedException | IOException ex) {
                    Log.d("ClearHVDTC error",ex.getMessage());
                }
            }
        });

        clearEngineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    clearEngineDtc();
                } catch (InterruptedException | IOException ex) {
                    Log.d("ClearHVDTC error", ex.getMessage());
                }
            }
        });


        fanCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo mode only toggles the slider. Turning it on sets progress 50, which reaches
                // fanSpeed through onProgressChanged only if the value changed. The early return
                // skips the preference write below.
                if (vehicle.isDemo()) {
                    if (fanSeekBar.isEnabled()) {
                        fanSeekBar.setEnabled(false);
                        ObdConnection.fanSpeed = -1;
                    } else {
                        fanSeekBar.setProgress(50);
                        fanSeekBar.setEnabled(true);

                    }

                    return;
                }
                // When isGen1 is set, the fan cannot be enabled; the slider is forced off.
                if (ObdConnection.isGen1) {
                    ToastUtils.showLong("This feature is currently not available for Prius Gen1");
                    if (fanSeekBar.isEnabled()) {
                        fanSeekBar.setEnabled(false);
                    }
                    return;
                }

                // The slider's enabled state, not the checkbox, decides the direction: an enabled
                // slider means the fan is on, so this click turns it off.
                if (fanSeekBar.isEnabled()) {
                    fanStopped = true;
                    // cancel(true) interrupts the loop thread, which makes its Thread.sleep throw
                    // and end the loop. fanStopped covers a loop that is between checks or has not
                    // started yet.
                    if (fanTask != null && fanTask.getStatus() == AsyncTask.Status.RUNNING) {
                        fanTask.cancel(true);
                    }
                    fanSeekBar.setEnabled(false);
                    // -1 marks the fan as off; onStart restores the fan only when fanSpeed is
                    // greater than -1.
                    ObdConnection.fanSpeed = -1;

                } else {
                    fanStopped = false;
                    // A negative stored speed means off, so the slider starts at 50, which the C
                    // label shows as (50+25)/2.5 = 30.
                    if (ObdConnection.fanSpeed < 0) {
                        ObdConnection.fanSpeed = 50;
                    }
                    fanSeekBar.setProgress(ObdConnection.fanSpeed);
                    fanSeekBar.setEnabled(true);
                    fanTask = new FanControlTask();
                    fanTask.execute();

                }
                // Runs after either branch, so the preference holds -1 after turning the fan off,
                // or the slider value after turning it on.
                prefEditor.putInt("fanSpeed",ObdConnection.fanSpeed);
                prefEditor.apply();
            }
        });

        fanSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs for setProgress calls made from code when the value changes, so
                // those calls update fanSpeed and the preference too.
                if (vehicle.isUnitMetric())
                    fanCheckBox.setText(getStringSafe(R.string.command_temperature_c_label_short)
                            + " " + Math.round((progress + 25) / 2.5)
                    );
                else
                    fanCheckBox.setText(getStringSafe(R.string.command_temperature_f_label_short)
                            + " " + Math.round((progress + 25) * 0.72 + 32)
                    );
                // The callback runs on every progress step, so the preference is rewritten with
                // apply() as the user drags. For the label, progress 0 gives 10 on the C label and
                // 50 on the F label. The F formula works because 0.72 is 1.8/2.5, which makes the
                // F value the C value times 1.8 plus 32.
                ObdConnection.fanSpeed = seekBar.getProgress();
                prefEditor.putInt("fanSpeed",ObdConnection.fanSpeed);
                prefEditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        tractionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    disableTractionControl();
                } catch (InterruptedException | IOException ex) {
                    Log.d("disTraction error", ex.getMessage());
                }
            }
        });

        maintenanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    enterMaintenanceMode();
                } catch (InterruptedException | IOException ex) {
                    Log.d("Maintenance mode error", ex.getMessage());
                }
            }
        });

        // A CheckBox toggles before its click listener runs, so the write tasks read the new
        // checked state to choose which value to send.
        reverseBeepBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggleReverseBeep();
                } catch (InterruptedException | IOException ex) {
                    Log.d("disRev beep error", ex.getMessage());
                }
            }
        });

        seatBeltBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggleSeatBelt();
                } catch (InterruptedException | IOException ex) {
                    Log.d("disDrv SB error", ex.getMessage());
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Copies connectedFlag. The loop is halted and cancelled only when that flag is true at
        // this point; otherwise fanStopped becomes false and any running loop keeps going after
        // the screen stops.
        fanStopped = ObdConnection.connectedFlag;
        try {
            if (fanTask != null && !fanTask.isCancelled()&&ObdConnection.connectedFlag){
                fanTask.cancel(true);
                }
        } catch (Exception ex) {
            Log.d("OBD2 onStop error",  ex.getMessage());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before onStart in the fragment lifecycle, so every view field that onStart and the
        // listeners use is bound by then.
        statusText = view.findViewById(R.id.statusText);
        batteryDtcButton = view.findViewById(R.id.batteryDtcReadButton);
        engineDtcButton = view.findViewById(R.id.engineDtcReadButton);
        clearHvButton = view.findViewById(R.id.clearHvButton);
        clearEngineButton = view.findViewById(R.id.clearEngineButton);
        tractionButton = view.findViewById(R.id.tractionButton);
        maintenanceButton = view.findViewById(R.id.maintenanceButton);
        fanCheckBox = view.findViewById(R.id.fanCheck);
        reverseBeepBox = view.findViewById(R.id.reverseBeepButton);
        seatBeltBox = view.findViewById(R.id.seatBeltButton);
        fanSeekBar = view.findViewById(R.id.fanSeekBar);
        // The status button lives in the activity's layout, not this fragment's view, so it is
        // looked up through getActivity().
        statusButton = getActivity().findViewById(R.id.toolbar).findViewById(R.id.ActionButton);
    }


    //ECU Code Reader
    public void readEngineDtc() throws IOException, InterruptedException {
        // Demo mode writes a fixed no-code message; otherwise the read task is queued, followed by
        // HeadResetTask, so the fan that the read paused is resumed afterwards.
        if (vehicle.isDemo()) {
            statusText.setText("No engine ECU error code found");
            return;
        }
        new EngineDtcReadTask().execute();
        resetHeadUnitIfIdle();
    }

    public void readHvDtc() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            // Demo mode formats fixed sample arguments through ObdDecoder.decodeCodes instead of
            // querying the vehicle.
            String dtc = ObdDecoder.decodeCodes("ZZZ", "00010A80");
            statusText.setText("HV Battery ECU error code: " + dtc);
            return;
        }
        new HvDtcReadTask().execute();
        resetHeadUnitIfIdle();
    }

    public String orDefaultDtc(final String dtc) {
        // The no_dtc string replaces the result only when the connection is initialized and the
        // read came back empty. When initialized is false the value is returned as given, even if
        // it is empty, and because && short-circuits, dtc is not dereferenced. This runs on
        // background threads, where getResources throws IllegalStateException if the fragment is
        // detached; the calling task's catch handles that.
        return ObdConnection.initialized && dtc.isEmpty() ? getResources().getString(R.string.no_dtc) : dtc;
    }

    //ECU Code Cleaner
    public void clearEngineDtc() throws IOException, InterruptedException {
        // Demo mode only reports success. Otherwise EngineDtcClearTask picks the header from the
        // generation flags and sends 04, followed by HeadResetTask.
        if (vehicle.isDemo()) {
            statusText.setText("Engine ECU error code cleared");
            return;
        }
        new EngineDtcClearTask().execute();
        resetHeadUnitIfIdle();
    }

    public void clearHvDtc() throws IOException, InterruptedException {
        // Demo mode only reports success; HvDtcClearTask chooses its headers by protocol string.
        if (vehicle.isDemo()) {
            statusText.setText("HV Battery error code cleared");
            return;
        }
        new HvDtcClearTask().execute();
        resetHeadUnitIfIdle();
    }

    /*
    All the special commands
     */

    //Helper functions for disabling Reverse Beep
    public void toggleReverseBeep() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            return;
        }
        // Gen1 and Gen2, compared ignoring case, are refused: the box is unchecked again and a
        // toast names the protocol. Any other value, including Gen2_5, queues the write task,
        // which uses the box state left by the click.
        if (!(ObdConnection.protocol.compareToIgnoreCase("Gen1") == 0 || ObdConnection.protocol.compareToIgnoreCase("Gen2") == 0)) {
            new ReverseBeepDisableTask().execute();
            resetHeadUnitIfIdle();
        } else {
            reverseBeepBox.setChecked(false);
            ToastUtils.showLong("This feature is currently not available for Prius " + ObdConnection.protocol);
        }
    }


    //Helper functions for disabling Seat Belt Buzzer
    public void toggleSeatBelt() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            return;
        }
        // Same protocol gate as toggleReverseBeep, applied to the seat belt box.
        if (!(ObdConnection.protocol.compareToIgnoreCase("Gen1") == 0 || ObdConnection.protocol.compareToIgnoreCase("Gen2") == 0)) {
            new SeatBeltDisableTask().execute();
            resetHeadUnitIfIdle();
        } else {
            seatBeltBox.setChecked(false);
            ToastUtils.showLong("This feature is currently not available for Prius " + ObdConnection.protocol);
        }
    }

    //Helper functions for disabling Traction Control
    public void disableTractionControl() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            // getStringSafe keeps a detached fragment from throwing here; the toast is just empty
            // in that case.
            ToastUtils.showLong(getStringSafe(R.string.traction_disabled));

            return;
        }
        new TractionDisableTask().execute();
        resetHeadUnitIfIdle();
    }

    //Helper functions for putting car into Maintenance Mode
    public void enterMaintenanceMode() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            // Same flow as disableTractionControl, using MaintenanceEnterTask and the
            // maintenance_enabled string.
            ToastUtils.showLong(getStringSafe(R.string.maintenance_enabled));

            return;
        }
        new MaintenanceEnterTask().execute();
        resetHeadUnitIfIdle();
    }


//Helper functions for controlling Battery Fan


    public void selectTemperatureCommand() {
        // Switches on the protocol string case-sensitively, unlike the compareToIgnoreCase checks
        // elsewhere, so a value such as "gen3" falls to the default. Gen2, Gen2_5 and any unlisted
        // value get BlockTemperature, which takes the unit flag before the block count, the
        // reverse of BlockTemperatureCommand's order. A null protocol throws NullPointerException,
        // which FanControlTask.onPreExecute catches.
        switch (ObdConnection.protocol) {
            case "Gen1":
                temperatureCommand = new TemperatureCommand(vehicle.isUnitMetric());
                break;
            case "Gen3":
                temperatureCommand = new Gen3TemperatureCommand(vehicle.isUnitMetric());
                break;
            case "Gen4":
            case "Gen4_5":
                temperatureCommand = new BlockTemperatureCommand(ObdConnection.blockCount, vehicle.isUnitMetric());
                break;
            case "Gen2":
            case "Gen2_5":
            default:
                temperatureCommand = new BlockTemperature(vehicle.isUnitMetric(), ObdConnection.blockCount);

        }
    }


    /**
     * Returns false without sending a request in demo mode and for Gen1 or Gen2. Otherwise it sets
     * header 7C0, sends 21AC and parses characters 4 and 5 of the formatted result as hex. The
     * result is true only if they equal 0x40, the same last byte ReverseBeepDisableTask writes
     * when its box is checked; "40" there gives true and "00" gives false. A result shorter than
     * six characters gives false, and non-hex characters throw NumberFormatException to the
     * caller.
     */
    boolean isReverseBeepOn() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            return false;
        }
        if (ObdConnection.protocol.compareToIgnoreCase("Gen1") == 0 || ObdConnection.protocol.compareToIgnoreCase("Gen2") == 0) {
            return false;
        } else {
            commandRunner.setHeader("ATSH7C0", vehicle.getInputStream(), vehicle.getOutputStream());
            commandRunner.sendRequest("21AC", vehicle.getInputStream(), vehicle.getOutputStream());
            String resultString = commandRunner.getFormattedResult();
            return resultString.length() >= 6 && Integer.parseInt(resultString.substring(4, 6), 16) == 0x40;
        }
    }

    /**
     * Same request pattern with 21A7, but true means characters 4 and 5 parse to 0x00, the last
     * byte SeatBeltDisableTask writes when its box is checked. For example "00" there gives true,
     * while "E0" or "C0" give false.
     */
    boolean isSeatBeltBeepOn() throws IOException, InterruptedException {
        if (vehicle.isDemo()) {
            return false;
        }
        if (ObdConnection.protocol.compareToIgnoreCase("Gen1") == 0 || ObdConnection.protocol.compareToIgnoreCase("Gen2") == 0) {
            return false;
        } else {
            commandRunner.setHeader("ATSH7C0", vehicle.getInputStream(), vehicle.getOutputStream());
            commandRunner.sendRequest("21A7", vehicle.getInputStream(), vehicle.getOutputStream());
            String resultString = commandRunner.getFormattedResult();
            return resultString.length() >= 6 && Integer.parseInt(resultString.substring(4, 6), 16) == 0x00;
        }
    }


    /*
    IMPLEMENTATIONS OF ASYNC TASKS
     */

    //Read the status of Seat Belt beep and Reverse Beep
    private class BeepStatusTask extends AsyncTask<Void, Void, Void> {

        /**
         * Both flags start false. If the first read throws, both boxes end up unchecked; if only
         * the second read throws, the reverse-beep result is kept.
         */
        boolean reverseBeepOn = false;
        boolean seatBeltBeepOn = false;


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                reverseBeepOn = isReverseBeepOn();
                seatBeltBeepOn = isSeatBeltBeepOn();
            } catch (Exception ex) {
                ToastUtils.showLong("chkBeep error " + ex.getMessage());
                Log.d("chkBeep error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // setChecked does not trigger the click listeners, so showing the read state writes
            // nothing back to the vehicle.
            reverseBeepBox.setChecked(reverseBeepOn);
            seatBeltBox.setChecked(seatBeltBeepOn);
        }
    }

    //Control Fan speed based on temperature
    private class FanControlTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                while (vehicle.isConnected() && !fanStopped && !isCancelled()) {
                    Float averageTemperature = FanController.getAvgTemperature(temperatureCommand, vehicle);
                    // An average of exactly 0 sets fanStopped and ends the loop, so the fan stays
                    // stopped until a checkbox click, onStart or resumeFan clears the flag and
                    // starts a new task. A null average would throw when unboxed, and the catch
                    // would end the loop.
                    if (averageTemperature == 0) {
                        fanStopped = true;
                        return null;
                    } else {
                        FanController.setFanSpeed(commandRunner, vehicle, averageTemperature);
                    }
                    // If cancel(true) interrupts this sleep, the resulting InterruptedException
                    // reaches the catch below and ends the loop.
                    Thread.sleep(2400L);
                }


            } catch (Exception ex) {
                Log.d("Fan Speed ", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Skips choosing temperatureCommand, so the loop uses whatever temperatureCommand was set
                // earlier.
                if (ObdConnection.isGen1)
                    return;
                selectTemperatureCommand();
            } catch (Exception ex) {
                ToastUtils.showLong("runBattFan error: " + ex.getMessage());

            }
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }
    }

    //Read trouble code of HV Battery
    private class HvDtcReadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts empty, so onPostExecute shows the not-found text when the read throws.
         */
        String dtcValue = "";

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String dtc = BatteryReader.readBatteryInfo(vehicle);
                dtcValue = orDefaultDtc(dtc);
            } catch (Exception ex) {
                ToastUtils.showLong("readHV error " + ex.getMessage());
                Log.d("readHV error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A result of fewer than four characters counts as no code. An empty read becomes the
            // no_dtc text through orDefaultDtc when the connection is initialized, and that text
            // is shown after the "error code" prefix if it has four or more characters.
            if (dtcValue.length() < 4) {
                statusText.setText("no HV Battery ECU error code found");
            } else {
                statusText.setText("HV Battery ECU error code: " + dtcValue);
            }
        }
    }


    //Read trouble code of Engine
    private class EngineDtcReadTask extends AsyncTask<Void, Void, Void> {
        String dtcValue = "";

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reads through BatteryReader.sendBatteryRequest; the result goes through the same
                // empty-result substitution as the HV read.
                dtcValue = orDefaultDtc(BatteryReader.sendBatteryRequest(vehicle));
                Log.i("Engine DTC", "Engine error code: " + dtcValue);
            } catch (Exception ex) {
                ToastUtils.showLong("readEngine error " + ex.getMessage());
                Log.d("readEngine error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Same four-character threshold as HvDtcReadTask.
            if (dtcValue.length() < 4) {
                statusText.setText("No engine ECU error code found");
            } else {
                statusText.setText("Engine code: " + dtcValue);
            }
        }

    }

    //Clear the trouble code of HV Battery
    private class HvDtcClearTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Java matches switch cases by value, so the default label placed with Gen2 still
                // handles only protocols that no other case lists. For Gen2 and those unlisted
                // protocols, the OBD-II clear-codes request 04 is sent with header 7E2 and again
                // below with 7E3. Gen1 uses 8410F1, Gen2_5 and Gen3 use 7E2, and Gen4 and Gen4_5
                // use 7DF; each of these sends 04 once.
                switch (ObdConnection.protocol) {
                    case "Gen1":
                        commandRunner.setHeader("ATSH8410F1", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen2":
                    default:
                        commandRunner.setHeader("ATSH7E2", vehicle.getInputStream(), vehicle.getOutputStream());
                        commandRunner.sendRequest("04", vehicle.getInputStream(), vehicle.getOutputStream());
                        commandRunner.setHeader("ATSH7E3", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen2_5":
                    case "Gen3":
                        commandRunner.setHeader("ATSH7E2", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen4":
                    case "Gen4_5":
                        commandRunner.setHeader("ATSH7DF", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                }
                commandRunner.sendRequest("04", vehicle.getInputStream(), vehicle.getOutputStream());
            } catch (Exception ex) {
                ToastUtils.showLong("clearHV error " + ex.getMessage());
                Log.d("clearHV error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Shown after every run, because doInBackground catches its own errors and always
            // returns normally.
            statusText.setText("HV error code cleared, you might also need to disconnect 12V battery for 5 minutes.");
        }
    }


    //Clear trouble code of Engine
    private class EngineDtcClearTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Either generation flag makes this use 7DF, the OBD-II functional address, whatever
                // the protocol.
                if (ObdConnection.isGen4 || ObdConnection.isGen4_5) {
                    commandRunner.setHeader("ATSH7DF", vehicle.getInputStream(), vehicle.getOutputStream());
                } else if (ObdConnection.protocol.compareToIgnoreCase("Gen1") == 0) {
                    commandRunner.setHeader("ATSH8410F1", vehicle.getInputStream(), vehicle.getOutputStream());
                } else {
                    commandRunner.setHeader("ATSH7E0", vehicle.getInputStream(), vehicle.getOutputStream());
                }
                commandRunner.sendRequest("04", vehicle.getInputStream(), vehicle.getOutputStream());

            } catch (Exception ex) {
                ToastUtils.showLong("clearEngine error " + ex.getMessage());
                Log.d("clearEngine error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            statusText.setText("Engine error code cleared");
        }

    }

    /**
     * Writes the reverse beep setting under header 7C0. The box's state after the click picks the
     * last byte: 40 when checked, 00 when unchecked. isReverseBeepOn reads back the same byte.
     */
    private class ReverseBeepDisableTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (reverseBeepBox.isChecked()) {
                    commandRunner.setHeader("ATSH7C0", vehicle.getInputStream(), vehicle.getOutputStream());
                    commandRunner.sendRequest("3BAC40", vehicle.getInputStream(), vehicle.getOutputStream());
                } else {
                    commandRunner.setHeader("ATSH7C0", vehicle.getInputStream(), vehicle.getOutputStream());
                    commandRunner.sendRequest("3BAC00", vehicle.getInputStream(), vehicle.getOutputStream());

                }

            } catch (Exception ex) {
                ToastUtils.showLong("disableReverse error " + ex.getMessage());
                Log.d("disableReverse error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void v) {
            // If the runner's last calculated result contains "DATA" in any case, the connection
            // is marked initialized, and the toolbar status button shows the device name with the
            // ready label in red.
            if (commandRunner.getCalculatedResult().toUpperCase().contains("DATA")) {
                ObdConnection.initialized = true;
                statusButton.setText(vehicle.getDeviceName() + "-" + getStringSafe(R.string.ready_lbl));
                statusButton.setTextColor(Color.RED);
            }
        }
    }

    private class SeatBeltDisableTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // When unchecked, two writes ending in E0 and then C0 are sent in that order under
                // the same header. When checked, a single write ending in 00 is sent, which
                // isSeatBeltBeepOn treats as on.
                if (seatBeltBox.isChecked()) {
                    commandRunner.setHeader("ATSH7C0", vehicle.getInputStream(), vehicle.getOutputStream());
                    commandRunner.sendRequest("3BA700", vehicle.getInputStream(), vehicle.getOutputStream());
                } else {
                    commandRunner.setHeader("ATSH7C0", vehicle.getInputStream(), vehicle.getOutputStream());
                    commandRunner.sendRequest("3BA7E0", vehicle.getInputStream(), vehicle.getOutputStream());
                    commandRunner.sendRequest("3BA7C0", vehicle.getInputStream(), vehicle.getOutputStream());
                }
            } catch (Exception ex) {
                ToastUtils.showLong("disableSeatBelt error " + ex.getMessage());
                Log.d("disableSeatBelt error", ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void v) {
            // Same DATA check as ReverseBeepDisableTask.onPostExecute.
            if (commandRunner.getCalculatedResult().toUpperCase().contains("DATA")) {
                ObdConnection.initialized = true;
                statusButton.setText(vehicle.getDeviceName() + "-" + getStringSafe(R.string.ready_lbl));
                statusButton.setTextColor(Color.RED);
            }
        }
    }

    private class TractionDisableTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Header mapping shared with MaintenanceEnterTask and HeadResetTask: Gen1 uses
                // 84D5F1, Gen3 and Gen2_5 use 7E2, Gen4 uses 7D2, Gen4_5 uses 747, and Gen2 or any
                // other value uses 7E3. This request differs from the maintenance request only in
                // its last byte.
                switch (ObdConnection.protocol) {
                    case "Gen1":
                        commandRunner.setHeader("ATSH84D5F1", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen3":
                    case "Gen2_5":
                        commandRunner.setHeader("ATSH7E2", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen4":
                        commandRunner.setHeader("ATSH7D2", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen4_5":
                        commandRunner.setHeader("ATSH747", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    default:
                        commandRunner.setHeader("ATSH7E3", vehicle.getInputStream(), vehicle.getOutputStream());

                }

                commandRunner.sendRequest("30610040", vehicle.getInputStream(), vehicle.getOutputStream());

            } catch (Exception ex) {
                ToastUtils.showLong("disableTraction error " + ex.getMessage());
                Log.d("disableTraction error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void v) {
            // The toast appears whether or not the request succeeded, since errors stop at the
            // catch above.
            ToastUtils.showLong("Traction control disabled, restart the car to reset");

        }
    }

    private class MaintenanceEnterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                switch (ObdConnection.protocol) {
                    case "Gen1":
                        commandRunner.setHeader("ATSH84D5F1", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen3":
                    case "Gen2_5":
                        commandRunner.setHeader("ATSH7E2", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen4":
                        commandRunner.setHeader("ATSH7D2", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen4_5":
                        commandRunner.setHeader("ATSH747", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    default:
                        commandRunner.setHeader("ATSH7E3", vehicle.getInputStream(), vehicle.getOutputStream());
                }

                // Sent after the same header mapping as TractionDisableTask.
                commandRunner.sendRequest("30610080", vehicle.getInputStream(), vehicle.getOutputStream());

            } catch (Exception ex) {
                ToastUtils.showLong("enterMaintenance error " + ex.getMessage());
                Log.d("enterMaintenance error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pauseFan();
        }

        @Override
        protected void onPostExecute(Void v) {
            ToastUtils.showLong("Entering maintenance mode, be sure the car is not in READY mode");
        }
    }

    /**
     * Only sets the header for the protocol and sends no request, leaving the adapter addressed
     * the same way as the traction and maintenance tasks. It has no onPreExecute, so it never
     * pauses the fan itself. Its onPostExecute runs even when the header write failed, so
     * resumeFan is still called once the preceding action is done.
     */
    private class HeadResetTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                switch (ObdConnection.protocol) {
                    case "Gen1":
                        commandRunner.setHeader("ATSH84D5F1", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen3":
                    case "Gen2_5":
                        commandRunner.setHeader("ATSH7E2", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen4":
                        commandRunner.setHeader("ATSH7D2", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    case "Gen4_5":
                        commandRunner.setHeader("ATSH747", vehicle.getInputStream(), vehicle.getOutputStream());
                        break;
                    default:
                        commandRunner.setHeader("ATSH7E3", vehicle.getInputStream(), vehicle.getOutputStream());
                }
            } catch (Exception ex) {
                ToastUtils.showLong("resetHead error " + ex.getMessage());
                Log.d("resetHead error", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            resumeFan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_disable_parameters, container, false);
    }


}
