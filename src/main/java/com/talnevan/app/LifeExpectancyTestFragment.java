/*
 * Runs a multi-step battery capacity test on a vehicle by polling OBD readings and turning them
 * into a scored estimate. A background GetBlockInfo task refreshes the shared OBD reader about
 * every 500 ms and posts runTest to the UI thread after each read. runTest moves a state machine
 * through three steps. Step one waits for the charge-control value and cell voltage to allow a
 * discharge. Step two waits for a steady discharge. Step three integrates current over time until
 * charging resumes, then computes capacity, shows a popup, appends a CSV row and posts a
 * certificate. Lifecycle methods start, stop and restart the loop through the shared
 * isOperationCanceled flag, and the bundle methods carry test progress across recreation.
 */
package com.talnevan.app;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.talnevan.obd.Toyota.InfoCenterAllInOne;
import com.talnevan.services.GlobalInstance;
import com.talnevan.services.ReconnectOBD;
import com.talnevan.util.CertificationService;
import com.talnevan.util.FileAccessPermission;
import app.battery2.ScreenCapture;
import com.talnevan.util.StringUtils;
import app.voice.SessionLogger;
import com.talnevan.util.UIUtils;
import com.talnevan.widgets.ColorArcProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import static com.talnevan.util.Math.round;

public class LifeExpectancyTestFragment extends Fragment {

    TextView information;
    TextView explaination;

    ColorArcProgressBar arcBar1;

    GlobalInstance btInstance;

    /**
     * The polling task currently running; every restart path cancels the old one before replacing
     * it, so only one loop should feed runTest at a time.
     */
    private GetBlockInfo mBlockInfo;

    /**
     * Opened in append mode only when a finished test writes its CSV row; writeToFile, onStop and
     * the task's error path are the places that close it.
     */
    FileOutputStream stream = null;
    StringBuilder strLog = new StringBuilder();

    SessionLogger systemTTS;

    /**
     * Loop-exit flag checked by the background task before each read; UI-thread code sets it true
     * to end polling after the current iteration.
     */
    private boolean isOperationCanceled = false;
    /**
     * Start of the measured discharge window: step two moves it to "now" on every poll with
     * non-negative current, so step three's countdown and elapsed time start from the last such
     * poll.
     */
    Long mOrigTime = 0L;
    /**
     * Time of the previous step-two or step-three poll; the gap to the current poll is the
     * interval used to integrate current.
     */
    Long mLastTime = 0L;
    Float mOrigVolt = 0f;
    Float mOrigSOC = 0f;

    /**
     * Accumulated draw in mAh: amps times milliHours, e.g. 5 A over a 500 ms poll adds 5 * 500 /
     * 3600 = 0.69. It is seeded from and written back to the shared instance rather than the
     * bundle.
     */
    Float mAccCurrDraw = 0f;

    Boolean mStepOneCompleted = false;
    /**
     * Set once current drops below -10 A (charging) during step one; paired with the
     * discharge-peak flag to detect one charge-and-release cycle.
     */
    Boolean mStepOneChargePeak = false;
    Boolean mStepOneDischargePeak = false;

    Boolean mStepTwoCompleted = false;
    Boolean mStepThreeCompleted = false;

    Boolean m_bCarMoveDuringTest = false;
    Boolean m_bCarDriveDuringTest = false;
    Boolean m_bBar1Visible = true;
    Boolean m_bBar2Visible = false;

    /**
     * Offset added to the step-one gauge reading; grows by 2 per completed charge/release cycle
     * while the gauge is under 88 and returns to 0 whenever speed exceeds 3.
     */
    int mGen3StepOneChargeBonus = 0;
    int m_nCarChargingDuringTest = 0;
    int m_nOverDischargeDuringTest = 0;
    /**
     * Absolute charge-control value shown as "HP"; the starting 36 only matters in demo mode,
     * where it falls by 1 per poll.
     */
    Float mChargeCtl = 36f;
    Float mCurrent = 0.0f;
    Float mSOC = 0.0f;
    int demoCounter =0;
    /**
     * Shared by the polling loop and runTest's index-error handler; the loop sets it back to 0
     * after every successful read.
     */
    int retry = 0;
    String stepOneMessage;

    ImageSpeedometer arcBar2;

    /**
     * Both block numbers are 1-based; when they match, the same block was highest at the end of
     * step one and lowest in step three, and it is reported as the worst block.
     */
    int m_nHighestVoltBlock =0;
    int m_nLowestVoltBlock =0;

    boolean hasSpokenStepOne = false;
    boolean hasSpokenStepTwo = false;
    boolean hasSpokenStepThree = false;

    /**
     * Set by either popup button; once true, later polls of a finished test no longer call
     * showResult again.
     */
    boolean hasSaved = false;
    boolean isGen4 = false;
    boolean isGen4_5 = false;

    Button shareButton, saveButton;
    String mSummary, mSummary2;

    private PopupWindow pw;

    /**
     * Hides both buttons while the popup content is captured so they stay out of the image, then
     * restores them after the share chooser is started.
     */
    private View.OnClickListener share_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            saveButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            if (isAdded()) {
                Uri uri = ScreenCapture.saveScreenshot(getActivity(), pw.getContentView(), "LifeTest");
                hasSaved = true;

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("image/jpeg");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResourceString(R.string.life_certificate_email_title));

                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(i, "Share certification"));
            }

            saveButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Saves at most one screenshot while hasSaved is false, and dismisses the popup whether or not
     * it saved.
     */
    private View.OnClickListener save_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!hasSaved) {
                hasSaved = true;

                saveButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);

                if (isAdded())
                    ScreenCapture.saveScreenshot(getActivity(), pw.getContentView(), "LifeTest");

                saveButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }

            if (pw.isShowing())
                pw.dismiss();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        systemTTS = SessionLogger.getInstance(getActivity().getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_life_expectancy_test, container, false);

        // State is reset here, but onActivityCreated runs afterwards and overwrites these defaults
        // with any values from a saved bundle.
        resetEverything();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        information = view.findViewById(R.id.batteryHealthStatus);
        explaination = view.findViewById(R.id.explaination);
        arcBar1 = view.findViewById(R.id.bar1);
        arcBar2 = view.findViewById(R.id.bar2);

        // Must follow the findViewById calls because it configures arcBar2 directly.
        configProgressBar();

        FileAccessPermission.checkWritePermission(getActivity());
        FileAccessPermission.checkReadPermission(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause without a stop has ended the polling loop; a new task takes up a test that is
        // not done yet.
        if (isOperationCanceled && !mStepThreeCompleted) {
            if (mBlockInfo != null)
                mBlockInfo.cancel(true);
            mBlockInfo = new GetBlockInfo();
            isOperationCanceled = false;
            mBlockInfo.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start launches a fresh polling task; onStop cancels the previous one, and the flag
        // is cleared first so the new loop does not exit immediately.
        isOperationCanceled = false;
        updateDrawer();

        stepOneMessage = getResourceString(R.string.life_step_one);

        btInstance = GlobalInstance.getInstance();
        // Resumes the accumulated draw from the shared instance; onSaveInstanceState writes it
        // back there.
        mAccCurrDraw = btInstance.AccCurrDraw;

        if (btInstance.isDemoMode())
            arcBar2.setWithTremble(true);

        try {
            mBlockInfo = new GetBlockInfo();
            mBlockInfo.execute();
        }
        catch (Exception e) {
            ToastUtils.showLong("onCreate error " + e.getMessage());
            Log.d("onCreate error", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Lets the polling loop exit; onResume starts it again.
        isOperationCanceled = true;

        try {
            systemTTS.stop();
        }
        catch (Exception e) {
            ToastUtils.showLong("OBD2 onPause error");
            Log.d("OBD2 onPause error", e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            isOperationCanceled = true;

            if (stream != null)
                stream.close();

            if (mBlockInfo!= null)
                mBlockInfo.cancel(true);
        }
        catch (Exception e) {
            ToastUtils.showLong("OBD2 onStop error");
            Log.d("OBD2 onStop error", e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only these values survive recreation; the step-one peaks, charge bonus, step-one and
        // step-two spoken flags and demoCounter fall back to their field defaults.
        savedInstanceState.putLong("mOrigTime", mOrigTime);
        savedInstanceState.putLong("mLastTime", mLastTime);
        savedInstanceState.putFloat("mOrigVolt", mOrigVolt);
        savedInstanceState.putFloat("mOrigSOC", mOrigSOC);
        savedInstanceState.putFloat("mCurrent", mCurrent);
        savedInstanceState.putFloat("mSOC", mSOC);

        // Accumulated draw is handed to the shared instance instead of the bundle, and onStart
        // reads it back.
        btInstance.AccCurrDraw = mAccCurrDraw;

        savedInstanceState.putBoolean("mStepOneCompleted", mStepOneCompleted);
        savedInstanceState.putBoolean("mStepTwoCompleted", mStepTwoCompleted);
        savedInstanceState.putBoolean("mStepThreeCompleted", mStepThreeCompleted);
        savedInstanceState.putBoolean("m_bCarMoveDuringTest", m_bCarMoveDuringTest);
        savedInstanceState.putBoolean("m_bCarDriveDuringTest", m_bCarDriveDuringTest);

        savedInstanceState.putBoolean("hasSpokenStepThree", hasSpokenStepThree);
        savedInstanceState.putInt("m_nCarChargingDuringTest", m_nCarChargingDuringTest);

        savedInstanceState.putInt("m_nOverDischargeDuringTest", m_nOverDischargeDuringTest);

        savedInstanceState.putInt("m_nHighestVoltBlock", m_nHighestVoltBlock);
        savedInstanceState.putInt("m_nLowestVoltBlock", m_nLowestVoltBlock);

        savedInstanceState.putBoolean("m_bBar1Visible", m_bBar1Visible);
        savedInstanceState.putBoolean("m_bBar2Visible", m_bBar2Visible);

        savedInstanceState.putBoolean("hasSaved", hasSaved);

        savedInstanceState.putString("mSummary",mSummary);
        savedInstanceState.putString("mSummary2",mSummary2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mOrigTime = savedInstanceState.getLong("mOrigTime");
            mLastTime = savedInstanceState.getLong("mLastTime");
            mOrigVolt = savedInstanceState.getFloat("mOrigVolt");
            mOrigSOC = savedInstanceState.getFloat("mOrigSOC");
            mCurrent = savedInstanceState.getFloat("mCurrent");
            mSOC = savedInstanceState.getFloat("mSOC");

            mStepOneCompleted = savedInstanceState.getBoolean("mStepOneCompleted");
            mStepTwoCompleted = savedInstanceState.getBoolean("mStepTwoCompleted");
            mStepThreeCompleted = savedInstanceState.getBoolean("mStepThreeCompleted");

            m_bCarMoveDuringTest = savedInstanceState.getBoolean("m_bCarMoveDuringTest");
            m_bCarDriveDuringTest = savedInstanceState.getBoolean("m_bCarDriveDuringTest");
            hasSpokenStepThree = savedInstanceState.getBoolean("hasSpokenStepThree");
            m_nCarChargingDuringTest = savedInstanceState.getInt("m_nCarChargingDuringTest");
            m_nOverDischargeDuringTest = savedInstanceState.getInt("m_nOverDischargeDuringTest");

            m_nHighestVoltBlock = savedInstanceState.getInt("m_nHighestVoltBlock");
            m_nLowestVoltBlock = savedInstanceState.getInt("m_nLowestVoltBlock");

            m_bBar1Visible = savedInstanceState.getBoolean("m_bBar1Visible");
            m_bBar2Visible = savedInstanceState.getBoolean("m_bBar2Visible");

            hasSaved = savedInstanceState.getBoolean("hasSaved");

            mSummary = savedInstanceState.getString("mSummary");
            mSummary2 = savedInstanceState.getString("mSummary2");

            // Freshly inflated gauges start with their layout visibility, so the step's gauge
            // choice is reapplied from the restored flags.
            arcBar1.setVisibility(m_bBar1Visible? View.VISIBLE: View.GONE);
            arcBar2.setVisibility(m_bBar2Visible? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Handles one poll on the UI thread: it reads the latest OBD values, updates the gauges and
     * text, and advances the test state. It returns early while waiting on a step condition.
     */
    private void runTest() {
        try {
            long nCurrTime = Calendar.getInstance().getTimeInMillis();

            // These generation flags choose the SOC limits used later in this method and in
            // isReady4Step2.
            isGen4  = btInstance.vehicleGeneration == "Gen4";
            isGen4_5  = btInstance.vehicleGeneration == "Gen4_5";

            List<Float> volts_list = btInstance.obdinfo.getVoltages();
            List<Float> soc_list = btInstance.obdinfo.getSOCs();
            List<Float> temperature_list= btInstance.obdinfo.getTemperature();
            Float speed = btInstance.obdinfo.getSpeed();
            int rpm = btInstance.obdinfo.getRPM();

            float voltSum = 0;
            float cellVolt = 0;
            // Pack voltage is the sum of the first numOfBlocks readings, each rounded to two
            // places; dividing by numOfBlades gives the per-blade value, e.g. 201.6 / 28 = 7.2.
            for (int i=0; i < btInstance.numOfBlocks; i++)
                voltSum += round(volts_list.get(i), 2).floatValue();

            cellVolt = voltSum / btInstance.numOfBlades;

            // In demo mode, charge control and cell voltage are simulated, and current is never
            // read; the step branches below drive it instead.
            if (btInstance.isDemoMode()) {
                mChargeCtl -= 1.0f;
                speed = 0f;
                cellVolt = 8.5f;
            }
            else {
                mChargeCtl = Math.abs(btInstance.obdinfo.getChargeCtl());
                mCurrent = btInstance.obdinfo.getAmp();
            }

            // Index 0 is the SOC used throughout; index 1 is only logged, in the CSV delta column.
            mSOC = soc_list.get(0); //use gauge data

            // Step-one gauge value is (40 - chargeCtl + bonus) * 2.6, e.g. chargeCtl 11.5 with no
            // bonus gives 74.1, and with bonus 2 gives 79.3; the 88 test below compares against
            // this value.
            arcBar1.setCurrentValues((40.0f + mChargeCtl*(-1.0f)+mGen3StepOneChargeBonus)*2.6f);
            arcBar2.speedTo(mCurrent);

            if (!mStepOneCompleted) { // step one
                // Low charge-control with SOC under 50 blocks the test: this poll shows a toast
                // and returns without any step progress, and so does each later poll that meets
                // the same condition.
                if (mChargeCtl <= 11.5 && mSOC < 50) {
                    ToastUtils.showLong("Inverter is too hot to charge the battery, please cool down the car by driving it normally, then restart the car and restart the test");
                    return;
                }

                if (!hasSpokenStepOne) {
                    systemTTS.log(getResourceString(R.string.life_step_one_instruction));
                    hasSpokenStepOne = true;
                }

                // Tracks one charge/release cycle: current under -10 A marks the charge peak,
                // rising above -10 A marks the release, and the cycle ends once RPM is under 1000.
                if (!mStepOneChargePeak) {
                    information.setText(stepOneMessage);

                    if (mCurrent < -10)
                        mStepOneChargePeak = true;
                }
                else {
                    if (mCurrent > -10) {
                        information.setText(getResourceString(R.string.life_step_one_release));
                        YoYo.with(Techniques.Flash)
                                .duration(2000)
                                .repeat(1)
                                .playOn(information);
                        mStepOneDischargePeak = true;
                    }

                    if (rpm < 1000 && mStepOneDischargePeak) {
                        mStepOneChargePeak = false;
                        mStepOneDischargePeak = false;
                        if (arcBar1.getCurrentValues() < 88)
                            mGen3StepOneChargeBonus += 2;

                        YoYo.with(Techniques.Flash)
                                .playOn(information)
                                .stop();
                    }
                }

                // Any movement above 3 (speed units from the reader) drops the accumulated gauge
                // bonus.
                if (speed > 3.0f)
                    mGen3StepOneChargeBonus = 0;

                // Step one ends only through isReady4Step2; the highest block is recorded from the
                // same poll's voltages.
                if (isReady4Step2(cellVolt, speed)) {
                    prepare4step2();
                    findHighestVoltBlock(volts_list);
                }
            }
            else { // step two starts
                // Milliseconds divided by 3600, so multiplying by amps yields mAh; e.g. an 800 ms
                // gap gives 0.222.
                Float milliHours = (nCurrTime - mLastTime) * 1.0f / 3600;

                if (!mStepTwoCompleted) {
                    if (btInstance.isDemoMode())
                        mCurrent += 0.25f;

                    if (!hasSpokenStepTwo) {
                        if (!btInstance.isDemoMode())
                            systemTTS.stop();

                        systemTTS.log(getResourceString(R.string.life_step_two_instruction));
                        hasSpokenStepTwo = true;
                    }

                    information.setText(getResourceString(R.string.life_step_two));
                    // Overwritten on every step-two poll, so the CSV "before" values are the
                    // readings from the last step-two poll.
                    mOrigVolt = cellVolt;
                    mOrigSOC = mSOC;

                    // Counts every step-two poll, including those with negative current, so step
                    // two needs at least six polls (about 3 s) plus a current above 5 A.
                    demoCounter++;

                    // Draw accumulated during step two is kept into step three, because only
                    // prepare4step2 and resetEverything clear it.
                    if (mCurrent >= 0) {// still draining the battery
                        mAccCurrDraw += mCurrent * milliHours;
                        mOrigTime = nCurrTime;
                        if (mCurrent > 5 && demoCounter > 5) {
                            mStepTwoCompleted = true;
                            demoCounter = 0;
                        }
                    }
                }
                else { //step three starts
                    // Reached when a finished test is polled again, e.g. after onStart restarts
                    // the loop; it stops polling and shows the result unless it was already saved.
                    if (mStepThreeCompleted) {
                        isOperationCanceled = true;

                        if (!hasSaved)
                            showResult();

                        return;
                    }

                    if (!hasSpokenStepThree) {
                        systemTTS.log(getResourceString(R.string.life_step_three_instruction));
                        hasSpokenStepThree = true;
                    }

                    // Demo current oscillates around 6.5 A, and after 20 step-three polls fixed
                    // values force completion: SOC 39.8 is under the 43 limit, so the test
                    // finishes with a draw of 942.
                    if (btInstance.isDemoMode()) {
                        mCurrent = mCurrent > 6.5f ? mCurrent - 2f : mCurrent + 0.5f;
                        demoCounter++;

                        if (demoCounter > 20) {
                            mCurrent= -10.0f;
                            mSOC = 39.8f;
                            speed = 0f;
                            mAccCurrDraw = 942.0f;
                        }
                    }

                    // Speed above 10 aborts the result at completion, while 5 to 10 only adds a
                    // warning.
                    if (speed > 10.0f)
                        m_bCarDriveDuringTest = true;
                    else if (speed > 5.0f)
                        m_bCarMoveDuringTest = true;

                    // Non-negative current is discharge: it is always integrated. Only the 4 to 8
                    // A band shows the countdown, and each poll above 8 A counts toward the
                    // overdraw warning.
                    if (mCurrent >= 0) { // check for discharge range
                        mAccCurrDraw += mCurrent * milliHours;        // draining mode

                        if (mCurrent > 8) {
                            information.setText(getResourceString(R.string.life_step_three_draw_too_much));
                            m_nOverDischargeDuringTest++;
                        }
                        else if (mCurrent < 4)
                            information.setText(getResourceString(R.string.life_step_three_draw_not_enough));
                        else {
                            // The countdown is display only, e.g. 300 s after mOrigTime it shows
                            // 900 - 300 = 600; the test ends when current turns negative, not when
                            // this reaches zero.
                            long countDown = 15 * 60L - (nCurrTime - mOrigTime) / 1000L;   // in seconds

                            if (countDown > 0)
                                information.setText(getResourceString(R.string.life_step_three)
                                        + getResourceString(R.string.life_step_three_count_down) + " "
                                        + countDown + " "
                                        + getResourceString(R.string.life_step_three_sec));
                            else
                                information.setText(getResourceString(R.string.life_step_three)
                                        + getResourceString(R.string.life_step_three_almost_complete));
                        }

                        // The weakest block is searched only while SOC is strictly between 51 and
                        // 55, so its value comes from the last poll in that band.
                        if (mSOC > 51 && mSOC < 55)    // look for lowest volt block
                            findLowestVoltBlock(volts_list);
                    }
                    else {
                        // Negative current above the SOC floor (52 on Gen4, 43 otherwise) counts
                        // as charging. Its negative draw is subtracted from the total, and the
                        // first 14 such polls return early, so the 15th one finishes the test.
                        int nMinSoc = isGen4 ? 52 : 43;
                        if (mSOC > nMinSoc) { // still in charging mode
                            mAccCurrDraw += mCurrent * milliHours;    // regen mode
                            m_nCarChargingDuringTest++;

                            if (m_nCarChargingDuringTest < 15)
                                return;
                            //else simply stop the test
                        }

                        // Finishing here sets the loop flag, so no further polls follow this one.
                        isOperationCanceled = true;
                        mStepThreeCompleted = true;
                        m_bBar1Visible = false;
                        m_bBar2Visible = false;
                        arcBar1.setVisibility(View.GONE);
                        arcBar2.setVisibility(View.GONE);

                        // The millisecond difference is divided as a long, so elapsed seconds are
                        // whole before conversion to float.
                        float elapsedSeconds = (nCurrTime - mOrigTime) / 1000L;   // in seconds

                        float fSOC_max;

                        if(isGen4_5) {
                            fSOC_max = 58.8f;
                        }
                        else if(isGen4) {
                            fSOC_max = 74f; //battery percent
                        }
                        else {
                            fSOC_max = 69.8f;
                        }

                        // Capacity is 110 times drawn mAh divided by the SOC drop from fSOC_max.
                        // In the demo, 110 * 942 / (69.8 - 39.8) gives 3454, and 3454 / 65 gives a
                        // score of 53.14, which falls in the fair band. Values above 5200 are
                        // compressed, e.g. 6000 becomes 1772 + 3960 = 5732.
                        float fBattCapacity = 110 * mAccCurrDraw / (fSOC_max - mSOC) ;

                        if (fBattCapacity > 5200f)
                            fBattCapacity = 1772.0f + 0.66f * fBattCapacity;

                        String summary = getResourceString(R.string.menu_batt_life_expectancy_test) + "\n\n";
                        summary += getResourceString(R.string.cert_date) + " " + StringUtils.getDate(nCurrTime, "MM/dd/yyyy HH:mm:ss") + "\n\n";
                        summary += getResourceString(R.string.cert_VIN) + " " + (btInstance.getVIN().isEmpty() ? getResourceString(R.string.vehicle_vin) : btInstance.getVIN()) + "\n";
                        String summary2 = "";

                        // A drive during the test discards the result: state returns to step one,
                        // and the loop stays stopped until a restart path runs it again.
                        if (m_bCarDriveDuringTest) {
                            information.setText(getResourceString(R.string.life_complete_engine_run_error));
                            explaination.setText("");
                            resetEverything();

                            return;
                        }

                        // Only the first matching warning is added, checked in this order:
                        // movement, more than 25 overdraw polls, then more than 13 charging polls.
                        if (m_bCarMoveDuringTest)
                            summary2 += getResourceString(R.string.life_complete_car_move_warning);
                        else if (m_nOverDischargeDuringTest > 25)
                            summary2 += getResourceString(R.string.life_complete_overdraw_warning);
                        else if (m_nCarChargingDuringTest > 13)
                            summary2 += getResourceString(R.string.life_complete_charge_error);

                        // The score is capacity / 65 as a percentage, banded at 90, 70, 50 and 40.
                        summary2 += getResourceString(R.string.life_complete_estimated_part_one) + " " + round(fBattCapacity / 65.0f, 2) + getResourceString(R.string.life_complete_estimated_part_two);

                        if (fBattCapacity / 65.0f >= 90.0f) {
                            summary2 += " " + getResourceString(R.string.life_complete_estimated_part_three_new);
                        } else if (fBattCapacity / 65.0f >= 70.0f) {
                            summary2 += " " + getResourceString(R.string.life_complete_estimated_part_three_good);
                        } else if (fBattCapacity / 65f >= 50.0f) {
                            summary2 += " " + getResourceString(R.string.life_complete_estimated_part_three_fair);
                        } else if (fBattCapacity / 65.0f >= 40.0f) {
                            summary2 += " " + getResourceString(R.string.life_complete_estimated_part_three_bad);
                        } else {
                            summary2 += " " + getResourceString(R.string.life_complete_estimated_part_three_worst);
                        }

                        // A worst block is named only when the highest and lowest searches picked
                        // the same block; demo mode always names block 12.
                        if (btInstance.isDemoMode())
                            summary2 += " " + getResourceString(R.string.life_complete_worst_block) + "12";
                        else if (m_nHighestVoltBlock == m_nLowestVoltBlock)
                            summary2 += " " + getResourceString(R.string.life_complete_worst_block) + m_nHighestVoltBlock;

                        mSummary = summary;
                        mSummary2 = summary2;

                        showResult();

                        // The CSV and certificate are produced only for real tests with the
                        // fragment attached.
                        if (!btInstance.isDemoMode() && isAdded()) {
                            strLog = new StringBuilder();

                            String filePath = FileAccessPermission.getStoragePath(getActivity()) + File.separator + "BatteryTestLog.csv";
                            File file = new File(filePath);

                            // The header row goes into a newly created file only; both the header
                            // and every data row have 14 comma-separated columns.
                            if (!file.exists()) {
                                file.createNewFile();

                                strLog.append("VIN number,");
                                strLog.append("Power dissipation mSummary,");
                                strLog.append("Batt Temp#1(F),");
                                strLog.append("Batt Temp#2(F),");
                                strLog.append("Batt Temp#3(F),");
                                strLog.append("SOC before test(%),");
                                strLog.append("SOC after test(%),");
                                strLog.append("Delta SOC(%),");
                                strLog.append("Power withdraw(mAh),");
                                strLog.append("Voltage before test,");
                                strLog.append("Voltage after test,");
                                strLog.append("Time elapsed,");
                                strLog.append("estimated Capacity,");
                                strLog.append("DateTime\n");
                            }

                            String message = "";
                            strLog.append(btInstance.getVIN());
                            strLog.append(",");
                            strLog.append("Discharge from ");
                            strLog.append(mOrigSOC);
                            strLog.append("% to ");
                            strLog.append("40%,");
                            // Needs at least three temperature readings; fewer throws the index
                            // error handled at the bottom of this method.
                            strLog.append(temperature_list.get(0));
                            strLog.append(',');
                            strLog.append(temperature_list.get(1));
                            strLog.append(',');
                            strLog.append(temperature_list.get(2));
                            strLog.append(',');
                            strLog.append(Float.toString(mOrigSOC));
                            strLog.append(',');
                            strLog.append(Float.toString(mSOC));
                            strLog.append(',');
                            strLog.append(Float.toString(soc_list.get(1))); //delta
                            strLog.append(',');
                            strLog.append(round(mAccCurrDraw, 2));
                            strLog.append(',');
                            strLog.append(round(mOrigVolt, 2));
                            strLog.append(',');
                            strLog.append(round(cellVolt, 2));
                            strLog.append(',');
                            strLog.append(round(elapsedSeconds, 2));
                            strLog.append(',');
                            strLog.append(round(fBattCapacity, 2));
                            strLog.append(',');
                            strLog.append(StringUtils.getDate(nCurrTime, "MM/dd/yyyy hh:mm:ss a"));
                            strLog.append("\n");

                            // The weak-block note is assigned first, then appended to the end of
                            // the full message on the next statement.
                            if (m_nHighestVoltBlock == m_nLowestVoltBlock)
                                message = ", Weak block detected: #" + m_nHighestVoltBlock;

                            message = "Capacity: " + round(fBattCapacity, 2) + ", Score: " + round(fBattCapacity / 65.0f, 2) + "%" +
                                    ", Discharge from: " + round(mOrigSOC, 2) + "%" + " to: " + round(mSOC, 2) + "%" +
                                    ", Elapsed time: " + round(elapsedSeconds, 2) + "sec" +
                                    message;

                            // The certificate is posted before the CSV row is written, so a file
                            // failure below does not stop the post.
                            CertificationService.post(btInstance, getActivity(), "LifeExpectancy", nCurrTime, message);

                            // The stream is opened in append mode here, and writeToFile closes it
                            // after the single write.
                            stream = new FileOutputStream(file, true);
                            writeToFile(strLog.toString());
                        }
                    }
                }

                // Early returns in steps two and three skip this, so the next poll's interval
                // reaches back to the last poll that got here.
                mLastTime = nCurrTime;
            }

            explaination.setVisibility(View.VISIBLE);

            // Live pack, cell, SOC, current and charge readings are shown until completion, then
            // replaced by a fixed condition text.
            if (mStepThreeCompleted)
                explaination.setText(R.string.life_battery_condition);
            else
                explaination.setText(getResourceString(R.string.monitor_pack_voltage) + ": " + round(voltSum, 2) + "v"
                        + ", " + getResourceString(R.string.monitor_cell_voltage) + ": " +  round(cellVolt, 2) + "v"
                        + ", " + getResourceString(R.string.monitor_soc) + ":" + round(mSOC, 2) + "%"
                        + ", " + getResourceString(R.string.monitor_current) + ": " + round(mCurrent, 2) + "Amp"
                        + ", " + getResourceString(R.string.monitor_charge_power)+ ": " + round(mChargeCtl, 2) + "HP");
        }
        catch (IndexOutOfBoundsException e) {
            // Set before replacing the task so the current loop stops; it is cleared again only
            // when a replacement is started.
            isOperationCanceled = true;

            // An out-of-range read (fewer values than blocks, or fewer than three temperatures)
            // replaces the polling task with a new one. This happens at most three times; after
            // that only a toast shows.
            if (retry < 3) {
                retry++;

                if (mBlockInfo != null)
                    mBlockInfo.cancel(true);
                mBlockInfo = new GetBlockInfo();

                isOperationCanceled = false;

                mBlockInfo.execute();
            }
            else
                ToastUtils.showLong("Error reading data from OBD2, error: " + e.getMessage());
        }
        catch (Exception e) {
            // Other failures only show the OBD error text; the polling loop keeps running and
            // calls runTest again.
            information.setText(getResourceString(R.string.obd2_bad_explain));
            Log.d("ERROR",e.getMessage());
        }
    }

    /**
     * The polling worker reads OBD data and hands each result to runTest on the UI thread without
     * waiting for it, then sleeps 500 ms. It creates the shared reader if none exists yet.
     */
    private class GetBlockInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (btInstance.obdinfo == null)
                    btInstance.obdinfo = new InfoCenterAllInOne();

                while (!isOperationCanceled && !isCancelled()) {
                    try {
                        btInstance.obdinfo.run();
                        retry = 0;
                    }
                    catch (IOException e) {
                        if (!isOperationCanceled) {
                            if (retry > 3) {
                                isOperationCanceled = true;
                                ToastUtils.showLong(getResourceString(R.string.obd2_bad_explain));
                                continue;
                            }
                            else {
                                retry++;
                                ReconnectOBD.connect(btInstance);
                                btInstance.obdinfo = new InfoCenterAllInOne();
                            }
                        }
                    }

                    // runTest also runs after a failed but recovered read, using whatever the new
                    // reader holds. If the fragment has no activity, this call throws and the
                    // outer catch ends the loop.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runTest();
                        }
                    });

                    Thread.sleep(500);
                }
            }
            catch (InterruptedException ex) {
                // cancel(true) interrupts the sleep, which lands here and ends the task.
                isCancelled();
            }
            catch (Exception e) {
                Log.d("ERROR",e.getMessage());
                try {
                    if (stream != null) {
                        stream.flush();
                        stream.close();
                    }
                }
                catch (IOException ex) {
                    Log.d("ERROR closing stream",ex.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Writes the row's bytes, then closes the stream so it is not reused; a failure is logged and
     * shown in both a toast and the status text.
     */
    private void writeToFile(String data) {
        try {
            stream.write(data.getBytes());

            if (stream!= null)
                stream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            ToastUtils.showLong("Error writing file");
            information.setText("File write failed");
        }
    }

    /**
     * Moves the test into step two: the accumulators are cleared, and mLastTime is set 800 ms back
     * so the first step-two interval is not zero. The step-one gauge is hidden and the current
     * gauge shown.
     */
    public void prepare4step2() throws IOException {
        mOrigSOC = 0f;
        mOrigVolt = 0f;
        mOrigTime = 0L;
        mAccCurrDraw = 0.0f;
        mLastTime = Calendar.getInstance().getTimeInMillis() - 800L;
        m_bBar1Visible = false;
        m_bBar2Visible = true;

        mStepOneCompleted = true;
        mStepTwoCompleted = false;
        mStepThreeCompleted = false;

        information.setText("");
        arcBar1.setVisibility(m_bBar1Visible == true ? View.VISIBLE : View.GONE);
        arcBar2.setVisibility(m_bBar2Visible == true ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns to step one with the gauges swapped back. The spoken flags, charge bonus, block
     * numbers, hasSaved and the popup are left as they are.
     */
    public void resetEverything() {
        mOrigSOC = 0f;
        mOrigVolt = 0f;
        mOrigTime = 0L;
        mAccCurrDraw = 0.0f;

        mLastTime = Calendar.getInstance().getTimeInMillis() - 800L;

        m_bBar1Visible = true;
        m_bBar2Visible = false;

        mStepOneChargePeak = false;
        mStepOneDischargePeak = false;

        mStepOneCompleted = false;
        mStepTwoCompleted = false;
        mStepThreeCompleted = false;

        m_bCarMoveDuringTest = false;
        m_bCarDriveDuringTest = false;
        demoCounter = 0;

        m_nOverDischargeDuringTest = 0;
        m_nCarChargingDuringTest = 0;
    }

    private void updateDrawer() {
        // Assumes the host activity is MainActivity; any other host fails this cast.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(false);
        mainActivity.setActionBarTitle(getResourceString(R.string.menu_batt_life_expectancy_test));
        mainActivity.enableDrawerIndicator();
    }

    private String getResourceString(int id) {
        // Returns an empty string while detached, so text built then simply lacks those parts.
        if (isAdded())
            return this.getResources().getString(id);
        else
            return "";
    }

    private void showResult() {
        // Speaks only from the estimate text onward, leaving out the header and any warning that
        // precedes it.
        systemTTS.log(mSummary2.toString().substring(mSummary2.toString().indexOf(getResourceString(R.string.life_complete_estimated_part_one)), mSummary2.toString().length()));

        information.setText(mSummary.toString() + mSummary2.toString());
        information.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        explaination.setVisibility(View.VISIBLE);

        // The popup needs an attached activity and view, so it is skipped while detached.
        if (isAdded())
            preparePopup(mSummary.toString(), mSummary2.toString());
    }

    /**
     * Sizes the current gauge to 70% of the shorter screen side, e.g. 1080x1920 gives 756 px. It
     * splits 0 to 13 A into red below about 4.3, green up to about 8.6, and red above, in line
     * with step three's 4 to 8 A band.
     */
    private void configProgressBar() {
        // current gauge
        arcBar2.setIndicatorWidth(3f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int screenX = UIUtils.getScreenDimension(getActivity()).x;
        int screenY = UIUtils.getScreenDimension(getActivity()).y;

        if (screenX > screenY) {
            params.width = screenY * 7 / 10;
            params.gravity = Gravity.CENTER_VERTICAL;
        }
        else {
            params.width = screenX * 7 / 10;
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }

        arcBar2.setLayoutParams(params);

        arcBar2.setLowSpeedPercent(33);
        arcBar2.setMediumSpeedPercent(66);

        arcBar2.setIndicatorColor(Color.RED);
        arcBar2.setLowSpeedColor(Color.RED);
        arcBar2.setMediumSpeedColor(Color.GREEN);
        arcBar2.setHighSpeedColor(Color.RED);

        arcBar2.setMaxSpeed(13);
        arcBar2.setUnit("AMP");
        arcBar2.setUnitTextColor(Color.BLACK);
        arcBar2.setSpeedTextColor(Color.BLACK);
        arcBar2.setSpeedTextPadding(120f);

        arcBar2.setWithTremble(false);
    }

    private void preparePopup(String mSummary, String mSummary2) {
        // Built once per fragment instance; later calls return at once, even if the popup has been
        // dismissed.
        if (pw != null)
            return;

        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_report, (ViewGroup)getView().findViewById(R.id.popup_element));

        int screenX = UIUtils.getScreenDimension(getActivity()).x;
        int screenY = UIUtils.getScreenDimension(getActivity()).y;

        // Landscape uses half the width and 90% of the height; portrait uses 7/11 and 2/3, e.g.
        // 1080x1920 gives 687x1280.
        if (screenX > screenY)
            pw = new PopupWindow(layout, screenX/2, screenY*9/10, true);
        else
            pw = new PopupWindow(layout, screenX*7/11, screenY*2/3, true);

        shareButton = layout.findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(share_button_click_listener);

        saveButton = layout.findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(save_button_click_listener);

        pw.setOutsideTouchable(true);
        pw.setTouchable(true);

        pw.setBackgroundDrawable(new ColorDrawable());
        pw.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);

        TextView tv = layout.findViewById(R.id.view);
        tv.setText("\n" + getResourceString(R.string.test_certificate_title) + "\n\n" + mSummary);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        tv = layout.findViewById(R.id.view2);
        tv.setText(mSummary2);
    }

    /**
     * Records the 1-based index of the highest block; with strict greater-than, ties keep the
     * earliest block. Mixed packs divide the first six blocks by 8 and the rest by 6 to compare
     * per-blade voltage.
     */
    private void findHighestVoltBlock(List<Float> volts_list) {
        float nVoltMax = 0;
        int i;
        float fTmp;

        if (btInstance.isMixedCell) {
            for (i=0; i< btInstance.numOfBlocks; i++) {
                if (i < 6)
                    fTmp = volts_list.get(i) / 8f; //8 blades type
                else
                    fTmp = volts_list.get(i) / 6f; //6 blades type

                if (fTmp > nVoltMax)
                {
                    m_nHighestVoltBlock = i + 1;
                    nVoltMax = fTmp;
                }
            }
        }
        else {
            for (i=0; i < btInstance.numOfBlocks; i++) {
                if (volts_list.get(i) > nVoltMax)
                {
                    m_nHighestVoltBlock = i+1;
                    nVoltMax = volts_list.get(i);
                }
            }
        }
    }

    private void findLowestVoltBlock(List<Float> volts_list) {
        // Starts at 30, so only readings below 30 (per-blade for mixed packs) replace the block
        // number; otherwise the previous value stays.
        float nVoltMin = 30;
        int i;
        float fTmp;

        if (btInstance.isMixedCell) {
            for (i=0; i< btInstance.numOfBlocks; i++) {
                if (i < 6)
                    fTmp = volts_list.get(i) / 8f;
                else
                    fTmp = volts_list.get(i) / 6f;

                if (fTmp < nVoltMin)
                {
                    m_nLowestVoltBlock = i + 1;
                    nVoltMin = fTmp;
                }
            }
        }
        else {
            for (i=0; i < btInstance.numOfBlocks; i++) {
                if (volts_list.get(i) < nVoltMin)
                {
                    m_nLowestVoltBlock = i+1;
                    nVoltMin = volts_list.get(i);
                }
            }
        }
    }

    /**
     * Step one may end once charge control is at or below idle (9 on Gen4_5, 11.5 otherwise) or
     * SOC reaches the top (100 on Gen4 and Gen4_5, 73 otherwise). Cell voltage must also exceed a
     * minimum chosen by block count and generation. The 15-block rule is checked before the Gen4_5
     * one.
     */
    private boolean isReady4Step2(float fVolt, float fSpeed) {
        float fTotalSOC = isGen4||isGen4_5 ?  100: 73;
        float fIdleChargeCtl = isGen4_5? 9f : 11.5f;

        boolean canProceed = (mChargeCtl <= fIdleChargeCtl || mSOC >= fTotalSOC);

        if (!canProceed)
            return false;

        float nMinCellVolt = 8.1f;

        if (btInstance.numOfBlocks == 15)
            nMinCellVolt = btInstance.isMixedCell ? 9.18f : 10.8f;
        else if (isGen4_5)
            nMinCellVolt = 3.8f;
        else if (btInstance.numOfBlocks == 8)
            nMinCellVolt = 3.8f;

        // Movement above 1 only warns; the step still advances. A voltage at or below the minimum
        // shows the error toast on every poll that reaches it.
        if (fVolt > nMinCellVolt) {
            if (fSpeed > 1.0f)
                ToastUtils.showLong(getResourceString(R.string.life_step_one_complete_warning));
            return true;
        }

        ToastUtils.showLong(getResourceString(R.string.life_step_one_complete_error));

        return false;
    }
}
