/*
 * Runs a battery quick test on a vehicle read over OBD. A background task refreshes the block
 * readings held in the shared GlobalInstance and, every 300 ms, posts an evaluation pass to the UI
 * thread, which calls runQuickTest or runQuickTest_Estima depending on isMixedCell. Each pass
 * advances a tick counter that drives fastTest (DTC, internal-resistance and temperature lines),
 * while the upper and bottom voltage tests wait until the measured current crosses a load
 * threshold. The completion flags and m_nProgress are shared by all these methods and drive the
 * arc bar; once every group is done, the result is spoken, polling stops and a certificate popup
 * can be shared or saved as a screenshot. Lifecycle callbacks stop the loop on pause or stop,
 * restart it on resume while the test is unfinished, and carry the result lines and flags through
 * the instance-state bundle.
 */
package com.talnevan.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.talnevan.obd.Toyota.InfoCenterAllInOne;
import com.talnevan.services.GetVehicleErrorCode;
import com.talnevan.services.GlobalInstance;
import com.talnevan.services.ReconnectOBD;
import com.talnevan.util.CertificationService;
import com.talnevan.util.FileAccessPermission;
import app.battery2.ScreenCapture;
import com.talnevan.util.StringUtils;
import app.voice.SessionLogger;
import com.talnevan.util.UIUtils;
import com.talnevan.widgets.ColorArcProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QuickTestFragment extends Fragment {

    /**
     * Shared connection state, fetched again in each onStart; it supplies obdinfo, the block and
     * blade counts, the vehicle generation and the mixed-cell and demo flags used by every test
     * method.
     */
    GlobalInstance btInstance;

    ColorArcProgressBar arcBar;
    TextView description;
    TextView batteryDTCStatus;
    TextView battHealthBottomVolCheck;
    TextView battHealthUpperVolCheck;
    TextView battHealthIRCheck;
    TextView battHealthTempCheck;

    /**
     * Set once at the start of each background task; fastTest treats an empty value as "no battery
     * DTCs" and anything else as an error line.
     */
    String batteryDTC = "";
    boolean bBottomVoltCompleted = false;
    boolean bUpperVoltCompleted = false;
    boolean bFastTestsCompleted = false;
    /**
     * Starts false like the other flags; once set, tick 4 never rewrites the DTC line for this
     * fragment instance.
     */
    boolean bDTCTestsCompleted;
    boolean bAllTestsCompleted = false;
    /**
     * The two testing flags are set when a voltage test first grades under load, so later passes
     * keep evaluating it after the current has moved back, until it completes.
     */
    boolean bBottomVoltTesting = false;
    boolean bUpperVoltTesting = false;

    /**
     * Counts passes from 1 to 13 for fastTest; the pass after 13 resets it to 0 and marks the fast
     * tests complete; onStart also resets it.
     */
    int counter = 0;
    /**
     * Shared by the IO reconnect logic in the task and the index-error restarts in both run
     * methods; a successful obdinfo.run() resets it to 0.
     */
    int retry = 0;
    /**
     * Written on the UI thread (lifecycle callbacks, completion) and read by the background loop
     * as its stop condition.
     */
    private boolean isOperationCanceled = false;
    /**
     * Percentage shown on the arc bar, 0 to 100; saved and restored with the instance state.
     */
    int m_nProgress = 0;
    /**
     * Level around which progress oscillates while the driving phase waits for load; each voltage
     * test that completes while progress is below it raises it by 20.
     */
    int m_nAlmostFinishedPerc = 65;
    /**
     * One-shot guards: the driving prompt and the final verdict are each spoken once per fragment
     * instance.
     */
    boolean hasSpoken = false;
    boolean hasSpokenResult = false;
    /**
     * Set by either popup button; while false, a completion pass may prepare the popup.
     */
    boolean hasSaved = false;
    /**
     * Both are set when DTC text is present, which lets the voltage tests start without waiting
     * for load.
     */
    boolean hasDTCError4upperVoltTest = false;
    boolean hasDTCError4lowerVoltTest = false;


    /**
     * Current below which the upper voltage test starts; runQuickTest rewrites it each pass from
     * the charge-control value.
     */
    float upperLoadAmp = -80;
    /**
     * Current above which the bottom voltage test starts.
     */
    float bottomLoadAmp = 100;

    /**
     * Allowed deviation of a block from the average; keeps this initial value unless a pattern
     * branch in runQuickTest changes it, and, being a field, keeps whatever value was set last.
     */
    float voltDiff = 0.20f;

    //PopUp
    private PopupWindow pw;
    Button saveButton;
    Button shareButton;
    /**
     * The polling task now running; replaced with a new instance on every restart, because an
     * AsyncTask can be executed only once.
     */
    private GetBlockInfo mBlockInfo;

    //TTS
    SessionLogger systemTTS;

    // Use this for the color check
    String strPass, strError, strWarning;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, so the speech logger instance does not hold this activity.
        systemTTS = SessionLogger.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_quick_test, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Every test method writes to these views, so they must be bound before onStart launches
        // the polling task.
        description = view.findViewById(R.id.descriptionView);
        batteryDTCStatus = view.findViewById(R.id.batteryDTCStatus);
        battHealthBottomVolCheck = view.findViewById(R.id.batteryHealthStatus);
        battHealthUpperVolCheck = view.findViewById(R.id.batteryHealthStatus2);
        battHealthIRCheck = view.findViewById(R.id.batteryHealthStatus3);
        battHealthTempCheck = view.findViewById(R.id.batteryHealthStatusTemp);
        arcBar = view.findViewById(R.id.bar1);

        // Write and read access are checked here, ahead of the screenshot saving done from the
        // popup.
        FileAccessPermission.checkWritePermission(getActivity());
        FileAccessPermission.checkReadPermission(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        updateDrawer();
        // Clears the flag left by an earlier onPause or onStop so the new task's loop condition
        // holds.
        isOperationCanceled = false;

        // Restarts the fastTest tick sequence; the completion flags are not reset here.
        counter = 0;
        btInstance = GlobalInstance.getInstance();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        strPass = getResourceString(R.string.test_pass);
        strWarning = getResourceString(R.string.test_warning);
        strError = getResourceString(R.string.test_error);


        // Three fifths of the shorter screen side, in integer math; for example 1080x2340 portrait
        // gives 1080*3/5 = 648.
        int expectedTextViewWidth = 0;
        if (displaymetrics.widthPixels > displaymetrics.heightPixels){
            expectedTextViewWidth = displaymetrics.heightPixels * 3/5;
        } else {
            expectedTextViewWidth = displaymetrics.widthPixels * 3/5;
        }

        // The fixed width is applied only in landscape; the margins below apply in both
        // orientations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            description.setWidth(expectedTextViewWidth);
        }

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin_dimen = getResources().getDimensionPixelSize(R.dimen.font_default);
        // Negative top margin of one fifth of that width, pulling the description up; 648 / -5.0 =
        // -129.6, and the int cast truncates to -129.
        int margin_height = (int)(expectedTextViewWidth/-5.0f);
        linearLayoutParams.setMargins(margin_dimen, margin_height, margin_dimen, 0);
        description.setLayoutParams(linearLayoutParams);

        // Starts polling each time the fragment becomes visible; a failure from execute is shown
        // as a toast and logged.
        try {
            mBlockInfo = new GetBlockInfo();
            mBlockInfo.execute();

        }catch (Exception ex){
            ToastUtils.showLong("onCreate error "+ ex.getMessage());
            Log.d("onCreate error",ex.getMessage() );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause without a stop has ended the polling loop; a new task takes up a test that is
        // not done yet.
        if (isOperationCanceled && !bAllTestsCompleted) {
            // The old task is cancelled before its field is replaced, so no earlier task keeps
            // polling unreferenced.
            if (null != mBlockInfo) {
                mBlockInfo.cancel(true);
            }
            mBlockInfo = new GetBlockInfo();
            isOperationCanceled = false;
            mBlockInfo.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The polling loop checks this flag and stops at its next check, and onResume starts it
        // again; the speech is cut off here.
        isOperationCanceled = true;

        try {
            // Wrapped so a failure to stop speech only produces a toast and a log entry.
            systemTTS.stop();
        } catch (Exception ex) {
            ToastUtils.showLong("OBD2 onPause error");
            Log.d("OBD2 onPause error", ex.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Sets the loop flag and cancel(true) interrupts the task thread, so a Thread.sleep in
            // progress throws and the loop ends at once.
            isOperationCanceled = true;
            if (null != mBlockInfo) {
                mBlockInfo.cancel(true);
            }
        } catch (Exception ex) {
            ToastUtils.showLong("OBD2 onStop error");
            Log.d("OBD2 onStop error", ex.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Colors are saved with the text because updateAnimation compares colors with Color.RED,
        // while the pass verdict checks the text for strPass.
        savedInstanceState.putString("batteryDTCStatus", batteryDTCStatus.getText().toString());
        savedInstanceState.putInt("batteryDTCStatusColor", batteryDTCStatus.getCurrentTextColor());
        savedInstanceState.putString("battHealthBottomVolCheck", battHealthBottomVolCheck.getText().toString());
        savedInstanceState.putInt("battHealthBottomVolCheckColor", battHealthBottomVolCheck.getCurrentTextColor());
        savedInstanceState.putString("battHealthUpperVolCheck", battHealthUpperVolCheck.getText().toString());
        savedInstanceState.putInt("battHealthUpperVolCheckColor", battHealthUpperVolCheck.getCurrentTextColor());
        savedInstanceState.putString("battHealthIRCheck", battHealthIRCheck.getText().toString());
        savedInstanceState.putInt("battHealthIRCheckColor", battHealthIRCheck.getCurrentTextColor());
        savedInstanceState.putString("battHealthTempCheck", battHealthTempCheck.getText().toString());
        savedInstanceState.putInt("battHealthTempCheckColor", battHealthTempCheck.getCurrentTextColor());
        savedInstanceState.putInt("m_nProgress", m_nProgress);
        savedInstanceState.putBoolean("bBottomVoltCompleted", bBottomVoltCompleted);
        savedInstanceState.putBoolean("bUpperVoltCompleted", bUpperVoltCompleted);
        savedInstanceState.putBoolean("bFastTestsCompleted", bFastTestsCompleted);
        savedInstanceState.putBoolean("bDTCTestsCompleted", bDTCTestsCompleted);
        savedInstanceState.putBoolean("hasSaved", hasSaved);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // savedState is null on first creation; otherwise the views are already bound by
        // onViewCreated, which runs before onActivityCreated.
        if (null != savedState) {
            batteryDTCStatus.setText(savedState.getString("batteryDTCStatus"));
            batteryDTCStatus.setTextColor(savedState.getInt("batteryDTCStatusColor"));
            battHealthBottomVolCheck.setText(savedState.getString("battHealthBottomVolCheck"));
            battHealthBottomVolCheck.setTextColor(savedState.getInt("battHealthBottomVolCheckColor"));
            battHealthUpperVolCheck.setText(savedState.getString("battHealthUpperVolCheck"));
            battHealthUpperVolCheck.setTextColor(savedState.getInt("battHealthUpperVolCheckColor"));
            battHealthIRCheck.setText(savedState.getString("battHealthIRCheck"));
            battHealthIRCheck.setTextColor(savedState.getInt("battHealthIRCheckColor"));
            battHealthTempCheck.setText(savedState.getString("battHealthTempCheck"));
            battHealthTempCheck.setTextColor(savedState.getInt("battHealthTempCheckColor"));
            m_nProgress = savedState.getInt("m_nProgress");
            bBottomVoltCompleted = savedState.getBoolean("bBottomVoltCompleted");
            bUpperVoltCompleted = savedState.getBoolean("bUpperVoltCompleted");
            bFastTestsCompleted = savedState.getBoolean("bFastTestsCompleted");
            bDTCTestsCompleted = savedState.getBoolean("bDTCTestsCompleted");
            bAllTestsCompleted = savedState.getBoolean("bAllTestsCompleted");
            hasSaved = savedState.getBoolean("hasSaved");
        }
    }

    /**
     * Polling loop: reads the DTCs once, then repeatedly refreshes obdinfo and posts an evaluation
     * pass to the UI thread until either cancel flag is set.
     */
    private class GetBlockInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Creates the reader only when the shared instance has none, so an existing reader
                // is reused across restarts.
                if(null == btInstance.obdinfo) {
                    btInstance.obdinfo = new InfoCenterAllInOne();
                }

                //Check DTC before going any further
                batteryDTC = GetVehicleErrorCode.GetBatteryErrors(btInstance);
                // Both flags become true for any non-blank DTC text; they are computed before
                // badCloneOverwrite, so the replacement text affects only the DTC line and not the
                // flags.
                hasDTCError4lowerVoltTest = hasDTCError4upperVoltTest = !batteryDTC.trim().isEmpty();
                batteryDTC = badCloneOverwrite(batteryDTC);
                // poll the block info until canceled
                while (!isOperationCanceled && !isCancelled()) {
                    try {
                        // Refreshes the readings held in obdinfo; reaching the next line means the
                        // read worked, which clears the failure count.
                        btInstance.obdinfo.run();
                        retry = 0;
                    } catch (IOException ex) {
                        // reconnect on communication errors
                        if (!isOperationCanceled) {
                            // retry climbs 0, 1, 2, 3 with a reconnect each time, so the fifth
                            // consecutive failure gives up; continue then goes back to the loop
                            // condition, which is now false, skipping the post and the sleep.
                            if (retry > 3) {
                                isOperationCanceled = true;
                                ToastUtils.showLong(getResourceString(R.string.obd2_bad_explain));
                                continue;
                            } else {
                                retry ++;
                                ReconnectOBD.connect(btInstance);
                                // A new reader replaces the one bound to the lost connection.
                                btInstance.obdinfo = new InfoCenterAllInOne();
                            }
                        }
                    }
                    // evaluate the readings on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (btInstance.isMixedCell) {
                                runQuickTest_Estima();
                            } else {
                                runQuickTest();
                            }
                        }
                    });
                    // Interval between polls; cancel(true) interrupts this sleep.
                    Thread.sleep(300);
                }
            } catch (InterruptedException ie) {
                // The catch sits outside the loop, so an interrupt ends the task whether or not it
                // was cancelled.
                if (isCancelled()) {
                }
            } catch (Exception ex) {
                // Any other exception also ends the task, with a log entry only; polling starts
                // again only through onResume or the index-error restart.
                Log.d("ERROR", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * One evaluation pass for packs without mixed cells: derives per-block interval voltages, the
     * high-resistance block list and the average, then finishes the test, advances the fast tests,
     * or runs the voltage tests.
     */
    private void runQuickTest() {
        try {
            List<Float> voltages = btInstance.obdinfo.getVoltages();
            List<Float> voltragesIntervals = new ArrayList<>();
            List<Integer> blocksResistances = btInstance.obdinfo.getIRs();
            List<Float> blocksTemperature = btInstance.obdinfo.getTemperature();
            //Check if ampera is charging
            Float Amps = btInstance.obdinfo.getAmp();
            Float AmpsCtl = btInstance.obdinfo.getChargeCtl();

            // Makes AmpsCtl its absolute value, so only the magnitude picks the load threshold
            // below.
            if (AmpsCtl >= 0) {
                AmpsCtl = AmpsCtl;
            } else {
                AmpsCtl = -1 * AmpsCtl;
            }


            float blocksSum = 0;

            StringBuilder irBadBlocks = new StringBuilder();
            int irLimit = 35;
            boolean isGen4_5 = btInstance.vehicleGeneration == "Gen4_5";
            boolean isEightBlockPattern = btInstance.numOfBlocks == 8;

            // Chooses the upper-test trigger from that magnitude; for example 17 A gives -60, and
            // 30 A or more leaves the previous value.
            if (AmpsCtl < 11.5) {
                upperLoadAmp = -20;
            } else if (AmpsCtl < 15.5) {
                upperLoadAmp = -40;
            } else if (AmpsCtl < 20.5) {
                upperLoadAmp = -60;
            } else if (AmpsCtl < 25.5) {
                upperLoadAmp = -70;
            } else if(AmpsCtl < 30){
                upperLoadAmp = -80;
            }

            // The pattern branches come after the ladder, so for Gen4_5 the upper trigger is
            // always -100 whatever the charge-control value.
            if(isGen4_5){
                irLimit = 2;
                voltDiff = 0.03f;

                upperLoadAmp = -100;
                bottomLoadAmp = 100;

            } else if(isEightBlockPattern) {
                irLimit = 16;
                voltDiff = 0.03f;
            }else if (btInstance.numOfBlocks == 15) {
                voltDiff = 0.26f;
            }

            // The divisor depends on the pattern: for Gen4, indices 2 to 6 are divided by 4 and
            // the rest by 2 (for example 15.2 V at index 3 gives 3.8); eight-block packs use 7,
            // Gen4_5 uses the raw value, and everything else uses 2.
            for (int i = 0; i < btInstance.numOfBlocks; i++) {
                if (btInstance.vehicleGeneration == "Gen4") {
                    if (i > 1 && i < 7) {
                        voltragesIntervals.add(voltages.get(i) / 4.0f);
                    } else {
                        voltragesIntervals.add(voltages.get(i) / 2.0f);
                    }
                } else if (isGen4_5) {
                    voltragesIntervals.add(voltages.get(i));
                } else if (isEightBlockPattern) {
                    voltragesIntervals.add(voltages.get(i) / 7.0f);
                } else {
                    voltragesIntervals.add(voltages.get(i) / 2.0f);
                }


                // Builds a list such as ",#3,#7" using 1-based numbers; fastTest later removes the
                // leading comma.
                if (blocksResistances.get(i) > irLimit) {
                    irBadBlocks.append(",#");
                    irBadBlocks.append(i+1);
                }

                // testing each block voltage irregulity against average
                blocksSum += voltages.get(i);
            }

            // average voltage per blade
            float avgVolt = blocksSum / btInstance.numOfBlades;

            // Completion is checked before this pass's tests run, so it is recognised on the pass
            // after the last group finishes.
            if (bUpperVoltCompleted && bBottomVoltCompleted && bFastTestsCompleted) {
                updateAnimation();
                description.setText(getResourceString(R.string.test_complete));
                description.setGravity(Gravity.CENTER);
                bAllTestsCompleted = true;
            } else if(bFastTestsCompleted) {
                if (!hasSpoken) {
                    systemTTS.log(getResourceString(R.string.test_accelerate_decelerate));
                    hasSpoken = true;
                }

                // While waiting for load, progress climbs by 1 up to the mark, then drops by 8
                // once above it; with the mark at 65: 65, 66, 58, 59 and so on.
                m_nProgress = (m_nProgress > m_nAlmostFinishedPerc) ? m_nProgress-8 : m_nProgress+1;
                description.setText(getResourceString(R.string.test_accelerate_decelerate));
                // The description flashes on every waiting pass, about every 300 ms.
                YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn((description));
            }

            // From this pass on, the task is cancelled and onResume will not restart it, because
            // bAllTestsCompleted is now true.
            if (bAllTestsCompleted) {
                mBlockInfo.cancel(true);
                isOperationCanceled = true;
                if (!hasSpokenResult) {
                    // The healthy verdict needs every one of the five lines to contain strPass;
                    // any warning or error line gives the needs-attention message.
                    if (batteryDTCStatus.getText().toString().contains(strPass)
                            && battHealthIRCheck.getText().toString().contains(strPass)
                            && battHealthTempCheck.getText().toString().contains(strPass)
                            && battHealthUpperVolCheck.getText().toString().contains(strPass)
                            && battHealthBottomVolCheck.getText().toString().contains(strPass)) {
                        systemTTS.log(getResourceString(R.string.test_complete_healthy));
                    } else {
                        systemTTS.log(getResourceString(R.string.test_complete_need_attention));
                    }

                    hasSpokenResult = true;
                }

                // Forces the bar to 100, whatever the bumps from the voltage tests added up to.
                m_nProgress = 100;
                arcBar.setCurrentValues(m_nProgress);

                // Outside demo mode only: builds the popup header with date and VIN (or a
                // placeholder when the VIN is empty) and the saved body.
                if(!btInstance.isDemoMode()) {
                    //Prepare for certification
                    StringBuilder batteryCertPopContent = new StringBuilder();
                    batteryCertPopContent.append(getResourceString(R.string.menu_batt_quick_test)).append("\n\n")
                            .append(getResourceString(R.string.cert_date)).append(" ")
                            .append(StringUtils.getDate(Calendar.getInstance().getTimeInMillis(), "MM/dd/yyyy HH:mm:ss")).append("\n\n")
                            .append(getResourceString(R.string.cert_VIN)).append(" ")
                            .append(btInstance.getVIN().isEmpty() ? getResourceString(R.string.vehicle_vin) : btInstance.getVIN()).append("\n");


                    //Database save
                    StringBuilder batteryCertDBContent = new StringBuilder();
                    // Each body line is a result line with the pass, error and warning prefixes
                    // removed, prefixed with "-" and ended with a newline.
                    batteryCertDBContent.append("-" + batteryDTCStatus.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                            .append("-" + battHealthIRCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                            .append("-" + battHealthTempCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                            .append("-" + battHealthUpperVolCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                            .append("-" + battHealthBottomVolCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n");

                    // The popup is requested only while nothing is saved and the fragment is
                    // attached; preparePopup also returns early once pw exists.
                    if(!hasSaved) {
                        if(isAdded()) {
                            preparePopup(batteryCertPopContent.toString(), batteryCertDBContent.toString());
                        }
                    }

                    // Called on every pass that reaches this branch, whether or not the popup was
                    // saved.
                    CertificationService.post(btInstance, getActivity(), "FullDiagnostic",
                            Calendar.getInstance().getTimeInMillis(),
                            batteryCertDBContent.toString());
                }

                // Returns so the tick counter and voltage tests do not change any line after
                // completion.
                return;
            }

            // Counter goes 1 to 13 over 13 passes, and the 14th pass resets it and marks the fast
            // tests done; after that it counts again, so the IR and temperature lines are
            // refreshed every 14 passes while the DTC line stays fixed.
            if (counter < 13) {
                counter += 1;
                fastTest(irBadBlocks.toString(), blocksTemperature, counter);
                if((!bFastTestsCompleted) && (!bUpperVoltCompleted) && (!bBottomVoltCompleted)) {
                    // Before any group finishes, progress is counter*5 until it passes 60: tick 12
                    // gives 60, tick 13 gives 65, and then it holds.
                    m_nProgress = (m_nProgress > 60) ? m_nProgress : counter*5;
                }
            } else {
                counter = 0;
                bFastTestsCompleted = true;
            }

            // Both voltage tests are called on every pass; each checks its own start condition.
            upperVoltTest(avgVolt, voltragesIntervals, Amps);
            bottomVoltTest(avgVolt, voltragesIntervals, Amps);
            arcBar.setCurrentValues(m_nProgress);
        } catch (IndexOutOfBoundsException ex) {
            isOperationCanceled = true;
            if(null != mBlockInfo) {
                mBlockInfo.cancel(true);
            }

            if (retry < 3) {
                retry ++;
                mBlockInfo = new GetBlockInfo();
                isOperationCanceled = false;
                mBlockInfo.execute();
            } else {
                ToastUtils.showLong("Error reading data, error: " + ex.getMessage());
            }
        } catch (Exception ex) {
            ToastUtils.showLong("Error reading data, error: " + ex.getMessage());
            Log.d("ERROR", ex.getMessage());
        }
    }

    /**
     * Evaluation pass for mixed-cell packs: the first six blocks form one module and the rest
     * another, each with its own IR limit, average and voltage thresholds.
     */
    private void runQuickTest_Estima() {
        try {
            List<Float> voltages = btInstance.obdinfo.getVoltages();
            List<Float> voltIntervals = new ArrayList<>();
            List<Integer> blocksResistances = btInstance.obdinfo.getIRs();
            List<Float> blocksTemperature = btInstance.obdinfo.getTemperature();
            //Check if ampera is charging
            Float Amps = btInstance.obdinfo.getAmp();

            StringBuilder irBadBlocks = new StringBuilder();
            float module1Sum = 0;
            float module2Sum = 0;
            for (int i = 0; i < btInstance.numOfBlocks; i++) {
                float voltage = voltages.get(i);
                // The IR limit is 45 for the first six blocks and 35 for the others; a block is
                // flagged only when strictly above its limit.
                int limit = 35;
                if (i<6) {
                    limit = 45;
                    module1Sum += voltage;
                } else {
                    module2Sum += voltage;
                }

                if (blocksResistances.get(i) > limit) {
                    irBadBlocks.append(",#");
                    irBadBlocks.append(i + 1);
                }

                voltIntervals.add(voltages.get(i) / 2.0f);
            }

            // Cleared on each pass that reads every block, so the index-error restarts below count
            // only consecutive failures.
            retry = 0;
            // Fixed divisors 12 and 18; for example a module-one sum of 86.4 V gives 7.2, on the
            // same scale as a 14.4 V block divided by 2.
            float module1Avg = module1Sum / 12.0f;
            float module2Avg = module2Sum / 18.0f;

            if (bUpperVoltCompleted && bBottomVoltCompleted && bFastTestsCompleted) {
                updateAnimation();
                description.setText(getResourceString(R.string.test_complete));
                description.setGravity(Gravity.CENTER);
                bAllTestsCompleted = true;
            } else if(bFastTestsCompleted) {
                if (!hasSpoken) {
                    systemTTS.log(getResourceString(R.string.test_accelerate_decelerate));
                    hasSpoken = true;
                }

                m_nProgress = (m_nProgress > m_nAlmostFinishedPerc) ? m_nProgress-8 : m_nProgress+1;
                description.setText(getResourceString(R.string.test_accelerate_decelerate));
                YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn((description));
            }

            // Unlike runQuickTest, this branch has no demo-mode check and calls no
            // CertificationService.post; otherwise it finishes the same way.
            if (bAllTestsCompleted) {
                mBlockInfo.cancel(true);
                isOperationCanceled = true;
                if (!hasSpokenResult) {
                    if (batteryDTCStatus.getText().toString().contains(strPass)
                            && battHealthIRCheck.getText().toString().contains(strPass)
                            && battHealthTempCheck.getText().toString().contains(strPass)
                            && battHealthUpperVolCheck.getText().toString().contains(strPass)
                            && battHealthBottomVolCheck.getText().toString().contains(strPass)) {
                        systemTTS.log(getResourceString(R.string.test_complete_healthy));
                    } else {
                        systemTTS.log(getResourceString(R.string.test_complete_need_attention));
                    }

                    hasSpokenResult = true;
                }

                m_nProgress = 100;
                arcBar.setCurrentValues(m_nProgress);

                //Prepare for certification
                StringBuilder batteryCertPopContent = new StringBuilder();
                batteryCertPopContent.append(getResourceString(R.string.menu_batt_quick_test)).append("\n\n")
                        .append(getResourceString(R.string.cert_date)).append(" ")
                        .append(StringUtils.getDate(Calendar.getInstance().getTimeInMillis(), "MM/dd/yyyy HH:mm:ss")).append("\n\n")
                        .append(getResourceString(R.string.cert_VIN)).append(" ")
                        .append(btInstance.getVIN().isEmpty() ? getResourceString(R.string.vehicle_vin) : btInstance.getVIN()).append("\n");

                //Database save
                StringBuilder batteryCertDBContent = new StringBuilder();
                batteryCertDBContent.append("-" + batteryDTCStatus.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                        .append("-" + battHealthIRCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                        .append("-" + battHealthTempCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                        .append("-" + battHealthUpperVolCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n")
                        .append("-" + battHealthBottomVolCheck.getText().toString().replaceAll(strPass, "").replaceAll(strError, "").replaceAll(strWarning, "") + "\n");

                if (!hasSaved) {
                    if (isAdded()) {
                        preparePopup(batteryCertPopContent.toString(), batteryCertDBContent.toString());
                    }
                }

                return;
            }

            // Same tick sequence as runQuickTest: fast-test lines at ticks 4, 8 and 12, completion
            // on the 14th pass, then refreshes.
            if (counter < 13) {
                counter += 1;
                fastTest(irBadBlocks.toString(), blocksTemperature, counter);
                if((!bFastTestsCompleted) && (!bUpperVoltCompleted) && (!bBottomVoltCompleted)) {
                    m_nProgress = (m_nProgress > 60) ? m_nProgress : counter*5;
                }
            } else {
                counter = 0;
                bFastTestsCompleted = true;
            }

            // Both mixed-cell voltage tests run on every non-final pass and each decides for
            // itself whether to start.
            upperVoltTestMixCell(module1Avg, module2Avg, voltIntervals, Amps);
            bottomVoltTestMixCell(module1Avg, module2Avg, voltIntervals, Amps);
            arcBar.setCurrentValues(m_nProgress);
        } catch (IndexOutOfBoundsException ex) {
            isOperationCanceled = true;
            if(null != mBlockInfo) {
                mBlockInfo.cancel(true);
            }

            if (retry < 3) {
                retry ++;
                mBlockInfo = new GetBlockInfo();
                isOperationCanceled = false;
                mBlockInfo.execute();
            } else {
                ToastUtils.showLong("Error reading data: " + ex.getMessage());
            }
        } catch (Exception ex) {
            ToastUtils.showLong("Error running FullTest_Estima: " + ex.getMessage());
            Log.d("ERROR", ex.getMessage());
        }
    }

    /**
     * The parameter tick is the tick counter. Tick 4 sets the DTC line once, tick 8 sets the IR line,
     * and tick 12 sets the temperature line. Any list access that fails is thrown back to the
     * caller's catch.
     */
    private void fastTest(String ir_result, List<Float> temperatures, int tick) throws Exception {
        // Only the first three temperature entries are checked; for example [100, 112, 90] is
        // under 125 everywhere but has 112 >= 110, so the line turns yellow with a warning.
        int warningT = 110;
        int badT = 125;

        switch (tick) {
            case 4:
                if (!bDTCTestsCompleted) {
                    // Empty DTC text is a cyan pass; any text, including the bad-OBD explanation,
                    // gives a red error line that includes that text.
                    if(batteryDTC.isEmpty()) {
                        batteryDTCStatus.setTextColor(Color.CYAN);
                        batteryDTCStatus.setText(strPass + getResourceString(R.string.test_error_code_pass));
                    } else {
                        batteryDTCStatus.setTextColor(Color.RED);
                        batteryDTCStatus.setText(strError + getResourceString(R.string.test_error_code_fail) + " " + batteryDTC);
                    }

                    bDTCTestsCompleted = true;
                }
                break;
            case 8:
                // A non-empty list has its leading comma dropped, so ",#3,#7" is shown as "#3,#7".
                if (ir_result.isEmpty()) {
                    battHealthIRCheck.setTextColor(Color.CYAN);
                    battHealthIRCheck.setText(strPass + getResourceString(R.string.test_IR_pass));

                } else {
                    battHealthIRCheck.setTextColor(Color.RED);
                    battHealthIRCheck.setText(strWarning + getResourceString(R.string.test_IR_fail) + " " + ir_result.substring(1, ir_result.length()));
                }
                break;
            case 12:
                if ((temperatures.get(0) >= badT)
                        || (temperatures.get(1) >= badT)
                        || (temperatures.get(2) >= badT)
                    ) {
                    battHealthTempCheck.setTextColor(Color.RED);
                    battHealthTempCheck.setText(strWarning + getResourceString(R.string.test_temperature_fail));
                } else if ( (temperatures.get(0) > warningT)
                        || (temperatures.get(1) >= warningT)
                        || (temperatures.get(2) >= warningT)
                    ) {
                    battHealthTempCheck.setTextColor(Color.YELLOW);
                    battHealthTempCheck.setText(strWarning + getResourceString(R.string.test_temperature_warm));
                } else {
                    battHealthTempCheck.setTextColor(Color.CYAN);
                    battHealthTempCheck.setText(strPass + getResourceString(R.string.test_temperature_pass));
                }
                break;
            default:
                //no action
                break;
        }
    }

    /**
     * Grades block voltages while regen or charging pulls the current below upperLoadAmp (for
     * example -75 A against -60); once started, bUpperVoltTesting keeps it running on later
     * passes.
     */
    private void upperVoltTest(float avgVolt, List<Float> voltragesIntervals, float Amps) {
        if (!bUpperVoltCompleted && ((Amps < upperLoadAmp) || bUpperVoltTesting || hasDTCError4upperVoltTest)) {
            // For example, average 7.2 and voltDiff 0.20 give 7.4, so a block at 7.45 is flagged
            // as high.
            double threshold = avgVolt + voltDiff;
            StringBuilder blocksUpperVolt = new StringBuilder();
            StringBuilder blocksBottomVolt = new StringBuilder();
            // Starts at 30 as a ceiling, and the loop lowers it to the lowest interval voltage.
            float minVolt = 30;
            // put in the actual voltage here
            for (int k = 0; k < btInstance.numOfBlocks; k++) {
                if (voltragesIntervals.get(k) < minVolt) {
                    minVolt = voltragesIntervals.get(k);
                }

                if (voltragesIntervals.get(k) > threshold) {
                    blocksUpperVolt.append(",#");
                    blocksUpperVolt.append(k + 1);
                }
            }

            // A second list flags blocks more than twice voltDiff above the lowest block; for
            // example minimum 7.0 with 0.4 allowed flags a block at 7.45.
            for (int k = 0; k < btInstance.numOfBlocks; k++) {
                if ((voltragesIntervals.get(k) - minVolt) > (voltDiff*2)) {
                    blocksBottomVolt.append(",#");
                    blocksBottomVolt.append(k + 1);
                }
            }

            // With DTCs present, finding no high block clears the DTC flag and returns without
            // completing, so the test then waits for load like a normal run; finding some gives a
            // yellow suspect line and completes.
            if (hasDTCError4upperVoltTest) {
                if (blocksUpperVolt.toString().isEmpty()) {
                    hasDTCError4upperVoltTest = false;
                    return;
                }

                battHealthUpperVolCheck.setTextColor(Color.YELLOW);
                battHealthUpperVolCheck.setText(getResourceString(R.string.test_upper_volt_suspect) +
                        blocksUpperVolt.substring(1, blocksUpperVolt.length()));
            } else {
                // Marks the test as active so the following passes keep grading it even when the
                // current is no longer below the trigger.
                bUpperVoltTesting = true;

                if (!blocksUpperVolt.toString().isEmpty()) {
                    battHealthUpperVolCheck.setTextColor(Color.RED);
                    battHealthUpperVolCheck.setText(strWarning + getResourceString(R.string.test_upper_volt_warning) +
                            blocksUpperVolt.substring(1 ,blocksUpperVolt.length()));
                } else {
                    if (!blocksBottomVolt.toString().isEmpty()) {
                        battHealthUpperVolCheck.setTextColor(Color.YELLOW);
                        battHealthUpperVolCheck.setText(strWarning + getResourceString(R.string.test_upper_volt_suspect) +
                                blocksBottomVolt.substring(1, blocksBottomVolt.length()));
                    } else if (Amps > -20) {
                        // only pass while the current is above -20 A
                        battHealthUpperVolCheck.setTextColor(Color.CYAN);
                        battHealthUpperVolCheck.setText(strPass + getResourceString(R.string.test_upper_volt_pass));
                    } else {
                        // No flagged block but the current is still at or below -20 A: returns
                        // without completing so a later pass can grade it.
                        return;
                    }

                }
            }

            bUpperVoltCompleted = true;
            bUpperVoltTesting = false;

            // For example, progress 60 with the mark at 65 moves both to 85; if progress already
            // exceeds the mark, it just gains 20.
            if (m_nAlmostFinishedPerc > m_nProgress) {
                m_nAlmostFinishedPerc += 20;
                m_nProgress = m_nAlmostFinishedPerc;
            } else {
                m_nProgress += 20;
            }
        }
    }

    /**
     * Mixed-cell upper test: flags blocks above their module average plus 0.26 (first six) or 0.2
     * (the rest); unlike upperVoltTest it builds no spread list, so there is no yellow suspect
     * line in the normal path.
     */
    private void upperVoltTestMixCell(float module1Avg, float module2Avg, List<Float> avgVoltIntervals, float Amps) {
        if (!bUpperVoltCompleted && ((Amps < upperLoadAmp) || bUpperVoltTesting || hasDTCError4upperVoltTest)) {
            double module1Threshold = module1Avg + 0.26f;
            double module2Threshold = module2Avg + 0.2f;
            StringBuilder blocksUpperVolt = new StringBuilder();
            // put in the actual voltage here
            for (int k = 0; k < (btInstance.numOfBlocks); k++) {
                if( k < 6) {
                    if(avgVoltIntervals.get(k) > module1Threshold) {
                        blocksUpperVolt.append(",#");
                        blocksUpperVolt.append(k + 1);
                    }
                } else {
                    if (avgVoltIntervals.get(k) > module2Threshold) {
                        blocksUpperVolt.append(",#");
                        blocksUpperVolt.append(k + 1);
                    }
                }
            }

            if (hasDTCError4upperVoltTest) {
                if (blocksUpperVolt.toString().isEmpty()) {
                    hasDTCError4upperVoltTest = false;
                    return;
                }

                battHealthUpperVolCheck.setTextColor(Color.YELLOW);
                battHealthUpperVolCheck.setText(getResourceString(R.string.test_upper_volt_suspect) +
                        blocksUpperVolt.substring(1 ,blocksUpperVolt.length()));
            } else {
                bUpperVoltTesting = true;

                if (!blocksUpperVolt.toString().isEmpty()) {
                    battHealthUpperVolCheck.setTextColor(Color.RED);
                    battHealthUpperVolCheck.setText(strWarning + getResourceString(R.string.test_upper_volt_warning) +
                            blocksUpperVolt.substring(1 ,blocksUpperVolt.length()));
                } else {
                    // Passes only when no block is flagged and the current is above -20 A;
                    // otherwise it returns without completing and tries again next pass.
                    if (Amps > -20) {
                        // only pass while the current is above -20 A
                        battHealthUpperVolCheck.setTextColor(Color.CYAN);
                        battHealthUpperVolCheck.setText(strPass + getResourceString(R.string.test_upper_volt_pass));
                    } else {
                        return;
                    }
                }
            }

            bUpperVoltCompleted = true;
            bUpperVoltTesting = false;

            // Same progress bump as upperVoltTest: the mark and progress jump together when
            // progress is below the mark, otherwise progress gains 20.
            if (m_nAlmostFinishedPerc > m_nProgress) {
                m_nAlmostFinishedPerc += 20;
                m_nProgress = m_nAlmostFinishedPerc;
            } else {
                m_nProgress += 20;
            }
        }
    }

    /**
     * Mirror of upperVoltTest for discharge: starts when the current exceeds bottomLoadAmp (for
     * example 120 A against 100) and flags blocks below the average minus voltDiff.
     */
    private void bottomVoltTest(float avgVolt, List<Float> voltragesIntervals, Float Amps) {
        if (!bBottomVoltCompleted && ((Amps > bottomLoadAmp) || bBottomVoltTesting || hasDTCError4lowerVoltTest)){
            double threshold = avgVolt - voltDiff;

            StringBuilder blocksBottomVolt = new StringBuilder();
            StringBuilder blocksUpperVolt = new StringBuilder();
            // Starts at 0 and the loop raises it to the highest interval voltage, used for the
            // spread check below.
            float maxVolt = 0;

            // put in the actual voltage here
            for (int k = 0; k < btInstance.numOfBlocks; k++) {
                if (voltragesIntervals.get(k) > maxVolt) {
                    maxVolt = voltragesIntervals.get(k);
                }

                if (voltragesIntervals.get(k) < threshold) {
                    blocksBottomVolt.append(",#");
                    blocksBottomVolt.append(k + 1);
                }
            }

            for (int k = 0; k < btInstance.numOfBlocks; k++) {
                // Flags blocks more than twice voltDiff below the highest block; for example
                // maximum 7.4 with 0.4 allowed flags a block at 6.95.
                if ((maxVolt - voltragesIntervals.get(k)) > (voltDiff*2)) {
                    blocksUpperVolt.append(",#");
                    blocksUpperVolt.append(k + 1);
                }
            }

            // With DTCs present, finding no low block clears the flag and returns, so the test
            // falls back to waiting for discharge load.
            if (hasDTCError4lowerVoltTest) {
                if (blocksBottomVolt.toString().isEmpty()) {
                    hasDTCError4lowerVoltTest = false;
                    return;
                }

                battHealthBottomVolCheck.setTextColor(Color.YELLOW);
                battHealthBottomVolCheck.setText(getResourceString(R.string.test_bottom_volt_suspect) +
                        blocksBottomVolt.substring(1, blocksBottomVolt.length()));
            } else {
                bBottomVoltTesting = true;

                if (!blocksBottomVolt.toString().isEmpty()) {
                    battHealthBottomVolCheck.setTextColor(Color.RED);
                    battHealthBottomVolCheck.setText(strWarning + getResourceString(R.string.test_bottom_volt_warning) +
                            blocksBottomVolt.substring(1, blocksBottomVolt.length()));
                } else {
                    if (!blocksUpperVolt.toString().isEmpty()) {
                        battHealthBottomVolCheck.setTextColor(Color.YELLOW);
                        battHealthBottomVolCheck.setText(strWarning + getResourceString(R.string.test_bottom_volt_suspect) +
                                blocksUpperVolt.substring(1, blocksUpperVolt.length()));
                    } else if (Amps < 30) {
                        battHealthBottomVolCheck.setTextColor(Color.CYAN);
                        battHealthBottomVolCheck.setText(strPass + getResourceString(R.string.test_bottom_volt_pass));
                    } else {
                        return;
                    }
                }
            }

            bBottomVoltCompleted = true;
            bBottomVoltTesting = false;

            // Same progress bump as the upper tests, so completing both voltage tests raises
            // progress by about 40.
            if (m_nAlmostFinishedPerc > m_nProgress) {
                m_nAlmostFinishedPerc += 20;
                m_nProgress = m_nAlmostFinishedPerc;
            } else {
                m_nProgress += 20;
            }
        }
    }

    /**
     *  Bottom Volt Test taking mix cell module 1 and module 2 into account
     */
    private void bottomVoltTestMixCell(float moduleOneAvg, float moduleTwoAvg, List<Float> voltragesIntervals, float Amps) {
        // Starts on the same load condition as bottomVoltTest but uses per-module lower bounds,
        // the module average minus 0.26 for the first six blocks and minus 0.2 for the rest.
        if (!bBottomVoltCompleted && ((Amps > bottomLoadAmp) || bBottomVoltTesting || hasDTCError4lowerVoltTest)){
            double threshold1 = moduleOneAvg - 0.26f;
            double threshold2 = moduleTwoAvg - 0.2f;

            StringBuilder blocksBottomVolt = new StringBuilder();

            // put in the actual voltage here
            for (int k = 0; k < btInstance.numOfBlocks; k++) {
                if (k < 6 ) {
                    if (voltragesIntervals.get(k) < threshold1) {
                        blocksBottomVolt.append(",#");
                        blocksBottomVolt.append(k + 1);
                    }
                } else if ( voltragesIntervals.get(k) < threshold2 ) {
                    blocksBottomVolt.append(",#");
                    blocksBottomVolt.append(k + 1);
                }
            }

            // Same DTC handling as bottomVoltTest: no low block clears the flag and the test waits
            // for load; otherwise it shows a yellow suspect line and completes.
            if (hasDTCError4lowerVoltTest) {
                if (blocksBottomVolt.toString().isEmpty()) {
                    hasDTCError4lowerVoltTest = false;
                    return;
                }

                battHealthBottomVolCheck.setTextColor(Color.YELLOW);
                battHealthBottomVolCheck.setText(getResourceString(R.string.test_bottom_volt_suspect) +
                        blocksBottomVolt.substring(1,blocksBottomVolt.length()));
            } else {
                bBottomVoltTesting = true;

                if (!blocksBottomVolt.toString().isEmpty()) {
                    battHealthBottomVolCheck.setTextColor(Color.RED);
                    battHealthBottomVolCheck.setText(strWarning + getResourceString(R.string.test_bottom_volt_warning) +
                            blocksBottomVolt.substring(1, blocksBottomVolt.length()));
                } else {
                    // Without a spread list, the only yellow result comes from the DTC path; a
                    // clean pass also needs the current below 30 A.
                    if (Amps < 30) {
                        battHealthBottomVolCheck.setTextColor(Color.CYAN);
                        battHealthBottomVolCheck.setText(strPass + getResourceString(R.string.test_bottom_volt_pass));
                    } else {
                        return;
                    }
                }
            }

            bBottomVoltCompleted = true;
            bBottomVoltTesting = false;

            if (m_nAlmostFinishedPerc > m_nProgress) {
                m_nAlmostFinishedPerc += 20;
                m_nProgress = m_nAlmostFinishedPerc;
            } else {
                m_nProgress += 20;
            }
        }
    }

    /**
     * Returns the empty string when the fragment is detached, so calls from the background task or
     * late UI passes don't call getResources on a detached fragment.
     */
    private String getResourceString(int id) {
        if (isAdded()) {
            return getResources().getString(id);
        }

        // never return null
        return "";
    }

    /**
     * Casts the host to MainActivity, so this fragment works only inside that activity; it unlocks
     * the drawer and sets the title.
     */
    private void updateDrawer() {
        MainActivity mActivity = (MainActivity) getActivity();
        mActivity.setDrawerLocked(false);
        mActivity.setActionBarTitle(getResourceString(R.string.menu_batt_quick_test));
        mActivity.enableDrawerIndicator();
    }

    /**
     * Flashes every result line whose color is exactly Color.RED; yellow and cyan lines are not
     * animated.
     */
    private void updateAnimation() {
        if(batteryDTCStatus.getCurrentTextColor() == Color.RED){
            YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn(batteryDTCStatus);

        }

        if(battHealthTempCheck.getCurrentTextColor() == Color.RED){
            YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn(battHealthTempCheck);

        }

        if(battHealthIRCheck.getCurrentTextColor() == Color.RED){
            YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn(battHealthIRCheck);

        }

        if(battHealthBottomVolCheck.getCurrentTextColor() == Color.RED){
            YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn(battHealthBottomVolCheck);

        }

        if(battHealthUpperVolCheck.getCurrentTextColor() == Color.RED){
            YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn(battHealthUpperVolCheck);
        }
    }

    /**
     * Builds and shows the certificate popup at most once per fragment instance, with the header
     * text in the first view and the saved body in the second.
     */
    private void preparePopup(String content, String second_pager_content) {
        if(pw != null) { //already prepared.
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.fragment_report, (ViewGroup) getView().findViewById(R.id.popup_element));
        int screenWidth = UIUtils.getScreenDimension(getActivity()).x;
        int screenHeight = UIUtils.getScreenDimension(getActivity()).y;
        // For example a 1080x2340 portrait screen gives 1080*7/11 = 687 by 2340*12/17 = 1651
        // pixels in integer math; landscape uses half the width and nine tenths of the height.
        if (screenWidth > screenHeight) {
            pw = new PopupWindow(popupView, screenWidth * 1 / 2, screenHeight * 9 / 10, true);
        } else {
            pw = new PopupWindow(popupView, screenWidth * 7 / 11, screenHeight * 12 / 17, true);
        }

        shareButton = popupView.findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(share_button_click_listener);
        saveButton = popupView.findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(save_button_click_listener);

        // A background drawable is set together with setOutsideTouchable so a touch outside the
        // focusable popup can dismiss it.
        pw.setOutsideTouchable(true);
        pw.setTouchable(true);

        pw.setBackgroundDrawable(new ColorDrawable());

        // display the popup in the center
        pw.showAtLocation(getView(), Gravity.CENTER, 0, 0);

        // set title, content
        TextView textView = popupView.findViewById(R.id.view);
        // The first view gets a title line followed by the header built from the date and VIN.
        textView.setText("\n" + getResourceString(R.string.test_certificate_title) + "\n\n" + content);
        textView.setGravity(Gravity.CENTER);

        TextView textView2 = popupView.findViewById(R.id.view2);
        textView2.setText(second_pager_content);
    }


    /**
     * Hides both buttons so they are not in the captured image, shares the screenshot as a JPEG
     * with read permission granted, then shows the buttons again.
     */
    private View.OnClickListener share_button_click_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            saveButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            if(isAdded()) {
                Uri bmpUri = ScreenCapture.saveScreenshot(getActivity(), pw.getContentView(), "FullDiagnostic");
                // Set even though the popup stays open, so later completion passes won't prepare
                // the popup again.
                hasSaved = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResourceString(R.string.test_certificate_email_title));
                intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Share certification"));
            }

            saveButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

        }
    };

    /**
     * Saves the screenshot only on the first click in this fragment's life; every click then
     * dismisses the popup when it is showing.
     */
    private View.OnClickListener save_button_click_listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(!hasSaved) {
                hasSaved = true;
                saveButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if(isAdded()) {
                    ScreenCapture.saveScreenshot(getActivity(), pw.getContentView(), "FullDiagnostic");
                }
                saveButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }

            if(pw.isShowing()) {
                pw.dismiss();
            }
        }
    };

    /**
     * When the OBD link is flagged bad and no DTC text was read, returns the explanation string,
     * so the DTC line shows that instead of a pass; otherwise returns the input unchanged.
     */
    public String badCloneOverwrite(String originDTC){
        return btInstance.isOBDBad && originDTC.isEmpty() ?
               getResources().getString(R.string.obd2_bad_explain) : originDTC;
    }

}
