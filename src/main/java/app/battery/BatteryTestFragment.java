/*
 * Runs a hybrid battery test as a fragment. A background ObdPollTask refreshes OBD readings about
 * every 500 ms and posts each round to the UI thread, where updateDischargeTest (when dtcRead or
 * headerSet is set) or updateChargeTest advances a state machine held in the stepZero…stepThree
 * flags. Each round reads block voltages, SOC, temperatures, speed and rpm. The test phase sums
 * current times elapsed milli-hours into ampHourTotal, then turns that sum into a capacity rating,
 * shows it in a popup whose buttons save or share a screenshot, and appends a CSV row to a history
 * file. The fields are shared between the poll task, the UI-thread updates and the lifecycle
 * callbacks; onSaveInstanceState and onActivityCreated carry them across recreation, with
 * ampHourTotal passed through the static ObdConnection.voltage.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ToastUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.anastr.speedviewlib.ImageSpeedometer;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import com.talnevan.widgets.ColorArcProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import app.battery2.DateFormatter;
import app.battery2.NumberFormatUtils;
import app.battery2.PopupUtils;
import app.battery2.ScreenCapture;
import app.battery2.StorageUtils;
import app.ecu.VehicleDataReader;
import app.obd.probe.ObdConnection;
import app.obd.probe.ObdSocketConnector;
import app.voice.SessionLogger;

public class BatteryTestFragment extends Fragment {
    /**
     * Opened in append mode just before each writeLog call. writeLog closes it, as do onStop and
     * the poll task's error path.
     */
    FileOutputStream logStream = null;
    /**
     * Replaced with a fresh builder for each CSV row, so earlier rows are never written twice.
     */
    StringBuilder logBuilder = new StringBuilder();

    /**
     * summaryText and detailText make up the result shown by showSummary and kept in saved state;
     * idleMessage and preparingMessage are resolved once in onStart.
     */
    String detailText, summaryText, idleMessage, preparingMessage;
    /**
     * Epoch milliseconds from Calendar. lastTime marks the previous counted poll, so millisInput
     * minus lastTime is the interval being integrated; origTime is the last step-two poll that had
     * non-negative current and anchors the countdown and elapsed time.
     */
    Long origTime = 0l, lastTime = 0l;
    /**
     * ampHourTotal holds the running sum of current times milli-hours; origVolt and origSoc are
     * the baseline readings that the CSV row and the discharge energy formula use.
     */
    Float origVolt = 0f, origSoc = 0f, ampHourTotal = 0f;
    /**
     * stepZeroCompleted is only waited on by the discharge test (SOC has dropped below its
     * threshold); stepOneCompleted is set only by resetCharge once the start condition holds.
     */
    Boolean stepZeroCompleted = false, stepOneCompleted = false;
    /**
     * phaseTwoStarted and flashPending drive the reach-speed prompt cycle in step one;
     * stepTwoCompleted and stepThreeCompleted mark the baseline and measuring phases as done.
     */
    Boolean phaseTwoStarted = false, flashPending = false, stepTwoCompleted = false, stepThreeCompleted = false;
    /**
     * Set from speed in step three (above 10 counts as driven, above 5 as moved). bar1Visible and
     * bar2Visible record whether the progress bar or the speedometer is shown, so the choice
     * survives recreation.
     */
    Boolean carMovedDuringTest = false, carDrovenDuringTest = false, bar1Visible = true, bar2Visible = false;

    /**
     * progressOffset is added to the charge-test progress value; chargingCount counts step-three
     * polls with negative current while SOC is above the end level; overDischargeCount counts
     * polls with current above 8.
     */
    int progressOffset = 0, chargingCount = 0, overDischargeCount = 0;
    /**
     * retryCount is shared by the poll loop and the IndexOutOfBoundsException handlers. The block
     * numbers are 1-based and stay 0 unless some block other than block 1 beats the first one.
     */
    int stepCounter = 0, retryCount = 0, highestVoltBlock = 0, lowestVoltBlock = 0;
    /**
     * One-shot flags, so each message goes to voiceAssistant only once per test.
     */
    boolean stepZeroMessageShown = false,  preTestSpoken = false,  stepTwoSpoken=false, hasSpokenStepThree = false;
    /**
     * Set once a screenshot of the result popup is saved; it stops the close button from saving
     * again and stops later polls from showing the summary again.
     */
    boolean hasSaved= false;
    /**
     * Read by the poll loop on its background thread; setting it true ends the loop after the
     * current round.
     */
    boolean stopped = false;
    SessionLogger voiceAssistant;
    ObdConnection vehicle;
    private ObdPollTask obdTask;
    /**
     * power starts at 36 because demo mode lowers it by 1 on each poll; soc is the latest SOC
     * reading.
     */
    Float power = 36f, current = 0f, soc=0f;

    ColorArcProgressBar progressBar;
    ImageSpeedometer speedometer;
    TextView statusView;
    TextView resultView;
    private PopupWindow resultPopup;
    FancyButton shareButton;
    FancyButton closeButton;

    /**
     * Sizes the speedometer to 70% of the shorter screen side, e.g. 756 px on a 1080-wide portrait
     * screen; in portrait it is centred horizontally.
     */
    private void setupSpeedometer() {
        speedometer.setIndicatorWidth(3f);
        LinearLayout.LayoutParams params;
        int width = PopupUtils.getScreenSize(getActivity()).x, height = PopupUtils.getScreenSize(getActivity()).y;
        // Landscape switches to vertical centring and sizes from the height, e.g. 1920x1080 gives
        // 1080*7/10 = 756 px.
        int anchor = Gravity.CENTER_HORIZONTAL;
        if (width > height) {
            anchor = Gravity.CENTER_VERTICAL;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = height * 7 / 10;
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.width = width * 7 / 10;
        }
        params.gravity = anchor;
        speedometer.setLayoutParams(params);
        // With max 13, the red/green/red bands break near 4.29 and 8.58 amps (33% and 66% of the
        // maximum).
        speedometer.setLowSpeedPercent(33);
        speedometer.setMediumSpeedPercent(66);
        speedometer.setIndicatorColor(Color.RED);
        speedometer.setLowSpeedColor(Color.RED);
        speedometer.setMediumSpeedColor(Color.GREEN);
        speedometer.setHighSpeedColor(Color.RED);
        speedometer.setMaxSpeed(13);
        speedometer.setUnit("AMP");
        speedometer.setUnitTextColor(Color.BLACK);
        speedometer.setSpeedTextColor(Color.BLACK);
        speedometer.setSpeedTextPadding(120);
        // onStart turns tremble back on in demo mode.
        speedometer.setWithTremble(false);
    }

    /**
     * Records in highestVoltBlock the 1-based number of the largest block among the first
     * blockCount entries. Block 1 seeds the maximum and only a strictly greater value updates
     * the field, so when block 1 is highest, or on ties, the field keeps what it held before.
     * blocks must hold at least blockCount entries, else get throws
     * IndexOutOfBoundsException, which the update methods catch to restart polling.
     */
    private void updateHighestBlock(List<Float> blocks) {
        float high = 0f;

        // Under mixedCell the first six blocks are divided by 8 and the rest by 6, so blocks of
        // different size compare per unit; e.g. 16.0 in block 1 gives 2.0, and 12.6 in block 8
        // gives 2.1, which wins.
        if (ObdConnection.mixedCell) {
            high = blocks.get(0) / 8f;

            for (int i = 0; i < ObdConnection.blockCount; i++) {
                float current;
                if (i < 6)
                    current = blocks.get(i) / 8f;
                else
                    current = blocks.get(i) / 6f;

                if (current > high) {
                    high = current;
                    highestVoltBlock = (i + 1);
                }
            }
        }else {
            // Each block is divided by its own cellWidths entry, so cellWidths must hold
            // blockCount entries.
            if (ObdConnection.cellWidths[0] > 0) {
                high = blocks.get(0) / ObdConnection.cellWidths[0];

                for (int i = 0; i < ObdConnection.blockCount; i++) {
                    float current = blocks.get(i);
                    float voltagePerWidth = current / ObdConnection.cellWidths[i];
                    if (voltagePerWidth > high) {
                        high = voltagePerWidth;
                        highestVoltBlock = (i + 1);
                    }
                }
            } else {
                // With no widths, raw values are compared directly.
                high = blocks.get(0);

                for (int i = 0; i < ObdConnection.blockCount; i++) {
                    if (blocks.get(i) > high) {
                        high = blocks.get(i);
                        highestVoltBlock = (i + 1);
                    }
                }
            }
        }
    }

    /**
     * Mirror of updateHighestBlock: records in lowestVoltBlock the 1-based number of a strictly
     * smaller block, so it keeps its old value when block 1 is lowest. The charge test samples it
     * only while SOC is between 51 and 55; the discharge test only while SOC is within one point
     * above bottomSoc.
     */
    private void updateLowestBlock(List<Float> blocks) {
        float low = 0f;

        if (ObdConnection.mixedCell) {
            low = blocks.get(0) / 8f;

            for (int i = 0; i < ObdConnection.blockCount; i++) {
                float current;

                if (i < 6)
                    current = blocks.get(i) / 8f;
                else
                    current = blocks.get(i) / 6f;

                if (current < low) {
                    low = current;
                    lowestVoltBlock = (i + 1);
                }
            }
        }else {
            if (ObdConnection.cellWidths[0] > 0) {
                low = blocks.get(0) / ObdConnection.cellWidths[0];

                for (int i = 0; i < ObdConnection.blockCount; i++) {
                    float current = blocks.get(i);
                    float voltagePerWidth = current / ObdConnection.cellWidths[i];
                    if (voltagePerWidth < low) {
                        low = voltagePerWidth;
                        lowestVoltBlock = (i + 1);
                    }
                }
            } else {
                low = blocks.get(0);

                for (int i = 0; i < ObdConnection.blockCount; i++) {
                    if (blocks.get(i) < low) {
                        low = blocks.get(i);
                        lowestVoltBlock = (i + 1);
                    }
                }
            }
        }
    }

    /**
     * Flags blocks whose value sits more than 1.0 below the average and returns their 1-based
     * numbers joined as "3, 7", or an empty string when none qualify. When cellWidths[0] is
     * positive, each entry of the list passed in is overwritten with its value divided by its
     * response time, so callers must not rely on the raw values afterwards.
     */
    private String findWeakBlocks(List<Float> blocks) {

        float total = 0f;

        for (int i = 0; i < ObdConnection.blockCount; i++) {
            float current = blocks.get(i);

            if (ObdConnection.cellWidths[0] > 0) {
                float voltagePerWidth = current / ObdConnection.cellWidths[i];
                blocks.set(i, voltagePerWidth);
                total += voltagePerWidth;
            } else {
                total += current;
            }
        }

        // Plain average over blockCount; when widths apply, the entries were already replaced by
        // their divided values in the loop above.
        float average = total / ObdConnection.blockCount;

        // With mixedCell the divisor is fixed at 17 rather than blockCount; e.g. a total
        // of 136 gives an average of 8.0.
        if (ObdConnection.mixedCell) {
            average = total / 17;
        }

        StringBuffer weakBlocks = new StringBuffer();

        for (int i = 0; i < ObdConnection.blockCount; i++) {
            float current = blocks.get(i);

            // Under mixedCell the first six blocks are scaled by 3/4, the same 6:8 ratio that
            // updateHighestBlock and updateLowestBlock apply by dividing those blocks by 8 and the
            // rest by 6.
            if (ObdConnection.mixedCell && i < 6)
                current = current * 3f / 4f;

            // E.g. with an average of 8.0, a block at 7.4 (gap 0.6) passes and one at 6.9 (gap
            // 1.1) is listed.
            if ((average - current) > 1.0) {
                weakBlocks.append(i + 1);
                weakBlocks.append(", ");
            }
        }

        // Drops the trailing separator left by the last appended block.
        return weakBlocks.toString().replaceAll(", $", "");
    }

    /**
     * Returns "" while the fragment is detached, because getResources() on a detached fragment
     * throws; callbacks from the poll task can arrive after detachment.
     */
    private String getTextById(int resId) {
        if (!isAdded())
            return "";
        else
            return getResources().getString(resId);
    }

    /**
     * Discharge-test start gate: true once SOC is back at or above 18 (headerSet) or 28. A speed
     * above 1 only shows a toast and still returns true.
     */
    private boolean isSocSufficient(float speed) {
        float minSoc = ObdConnection.headerSet ? 18f : 28f;

        if (soc >= minSoc) {
            if (speed > 1f)
                ToastUtils.showLong( getTextById(R.string.message_reach_speed_error));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Two gates: power at or below maxPower or soc at or above fullSoc must hold first, then avgVolt must
     * exceed minVoltage. Passing the first gate with a low avgVolt shows the not-fully-charged toast on
     * every poll until the voltage rises.
     */
    private boolean isChargeReady(float avgVolt, float speed) {
        float maxPower;
        // 78.4 for Gen4 higher trims without 17 blocks, and for Gen4_5; 72.0 otherwise.
        float fullSoc = ((ObdConnection.isGen4 && ObdConnection.isGen4HigherTrim && ObdConnection.blockCount != 17) || ObdConnection.isGen4_5) ? 78.4f : 72.0f;
        // The first gate passes on low power, e.g. 11.0 with a limit of 11.5, even when SOC is
        // below fullSoc.
        maxPower = ObdConnection.isGen4_5 ? 9.0f : 11.5f;

        if (power <= maxPower || soc >= fullSoc) {
            float minVoltage;

            // E.g. with blockCount 15 and mixedCell clear, minVoltage is 10.8, and a voltage of
            // exactly 10.8 still fails.
            if (ObdConnection.blockCount != 15) {
                // E.g. 8 blocks, or any Gen4_5 not on 15 blocks, needs more than 3.8; other counts
                // need more than 8.0.
                minVoltage = (ObdConnection.isGen4_5 || ObdConnection.blockCount == 8) ? 3.8f : 8.0f;
            } else {
                minVoltage = ObdConnection.mixedCell ? 9.18f : 10.8f;
            }

            if (avgVolt > minVoltage) {
                if (speed > 1f)
                    ToastUtils.showLong( getTextById(R.string.message_reach_speed_error));
                return true;
            } else {
                ToastUtils.showLong( getTextById(R.string.message_not_fully_charged_error));
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Hides both buttons while the popup content is captured so they stay out of the image, then
     * shows them again. The captured Uri is shared as JPEG with read permission granted to the
     * chosen app, and hasSaved is set so closing does not save a second copy.
     */
    private OnClickListener shareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            closeButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            if (isAdded()) {
                Uri uri = ScreenCapture.saveScreenshot(getActivity(), resultPopup.getContentView(), "LifeTest");
                hasSaved = true;

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_SUBJECT, getTextById(R.string.certification_subject));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share certification"));
            }
            closeButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Saves the popup screenshot once if share has not already done so, hiding the buttons during
     * capture, then dismisses the popup. resultPopup is not null here, because this listener is
     * attached only after showResultPopup creates it.
     */
    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!hasSaved) {
                hasSaved = true;
                closeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if (isAdded()) {
                    ScreenCapture.saveScreenshot(getActivity(), resultPopup.getContentView(), "LifeTest");
                }
                closeButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }
            if (resultPopup.isShowing()) {
                resultPopup.dismiss();
            }
        }
    };

    /**
     * One poll round of the charge-test flow, run on the UI thread. Step one waits for the
     * inverter check, the speed prompt and isChargeReady; step two records a baseline until
     * current exceeds 5 after more than 5 polls; step three integrates current until it turns
     * negative and the test ends, then rates the result. Short reading lists end in the
     * IndexOutOfBoundsException handler, which restarts polling.
     */
    private void updateChargeTest() {
        try {
            long millisInput = Calendar.getInstance().getTimeInMillis();
            List<Float> blockVoltages = ObdConnection.adapter.getPrimaryValues();
            List<Float> socValues = ObdConnection.adapter.getSocAndDeltaSoc();
            List<Float> temperatures = ObdConnection.adapter.getExtraValues();
            Float speed = ObdConnection.adapter.getVehicleSpeed();
            int rpm = ObdConnection.adapter.getRpmValue();

            float packVoltage = 0;
            // packVoltage is a sum of the first blockCount entries, each rounded to 2 places;
            // dividing by bladeCount gives blockAverage, e.g. a sum of 110.6 with bladeCount 14
            // gives 7.9.
            for (int i = 0; i < vehicle.blockCount; i++) {
                packVoltage += NumberFormatUtils.roundToScale(blockVoltages.get(i), 2).floatValue();
            }
            float blockAverage = (packVoltage / vehicle.bladeCount);

            // Demo mode makes up readings: power falls by 1 each poll from 36, speed is forced to
            // 0 and the block average to 8.5. current is not read, so it keeps its field value.
            if (vehicle.isDemo()) {
                power = power - 1;
                speed = 0f;
                blockAverage = 8.5f;
            } else {
                power = Math.abs(ObdConnection.adapter.getMaxChargePower());
                current = ObdConnection.adapter.getPackCurrent();
            }
            soc = socValues.get(0);
            // E.g. power 11.5 with offset 0 gives (40 - 11.5) * 2.6 = 74.1; the starting demo
            // power of 36 gives 10.4.
            progressBar.setCurrentValues((float) (-1 * power + 40 + progressOffset) * 2.6f);
            speedometer.speedTo(current);

            if (!stepOneCompleted) { // Capture original values and wait until charge is sufficient
                // Low charge power with SOC under 50 aborts this poll before anything else, so the
                // live readings line is not updated either.
                if (power <= 11.5 && soc < 50f) { // Inverter too hot to charge the battery
                    ToastUtils.showLong("Inverter is too hot to charge the battery, please cool down the car by driving it normally, then restart the car and restart the test");
                    return;
                }

                if (!preTestSpoken) {
                    voiceAssistant.log(getTextById(R.string.speak_ensure_pronount_d_mode));
                    preTestSpoken = true;
                }

                // Prompt cycle: current below -10 starts phase two. When current rises above -10
                // the reach-speed text flashes; later, rpm under 1000 with a flash pending resets
                // the cycle and raises progressOffset by 2 while the bar reads under 88.
                if (!phaseTwoStarted) {
                    statusView.setText(idleMessage);
                    if (current < -10f)
                        phaseTwoStarted = true;
                } else {
                    if (current > -10f) {
                        statusView.setText(getTextById(R.string.description_reach_speed));
                        YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn(statusView);
                        flashPending = true;
                    }

                    if (rpm < 1000 && flashPending) {
                        flashPending = false;
                        phaseTwoStarted = false;

                        if (progressBar.getCurrentValues() < 88f)
                            progressOffset += 2;

                        YoYo.with(Techniques.Flash).playOn(statusView).stop();
                    }
                }

                // Any speed above 3 clears the accumulated offset.
                if (speed > 3f)
                    progressOffset = 0;

                // resetCharge marks steps zero and one done, clears the baselines and swaps the
                // bar for the speedometer; the highest block is taken from this same poll's
                // voltages.
                if (isChargeReady(blockAverage, speed)) {
                    resetCharge();
                    updateHighestBlock(blockVoltages);
                }
            } else {
                // elapsed milliseconds / 3600 gives milli-hours, so current * value is in mAh
                float milliHoursDifference = (millisInput - lastTime) / 3600f;
                // Step two overwrites origVolt and origSoc on every poll, so the baseline comes
                // from its last poll. stepCounter counts all step-two polls, and it completes on a
                // poll with current above 5 once more than 5 polls have run, e.g. the sixth poll
                // at 6 A.
                if (!stepTwoCompleted) {
                    if (this.vehicle.isDemo()) {
                        // Demo current climbs 0.25 per poll, so starting from 0 it passes 5 on the
                        // 21st poll.
                        current = current + 0.25f;
                    }

                    if (!stepTwoSpoken) {
                        // The current voice output is stopped before the new message, except in
                        // demo mode.
                        if (!vehicle.isDemo())
                            voiceAssistant.stop();

                        voiceAssistant.log(getTextById(R.string.speak_battery_will_be_charged));
                        stepTwoSpoken = true;
                    }

                    statusView.setText(getTextById(R.string.message_battery_will_be_charged));

                    origVolt = blockAverage;
                    origSoc = soc;
                    stepCounter++;
                    if (current >= 0f) {
                        ampHourTotal += (current * milliHoursDifference);
                        origTime = millisInput;

                        if (current > 5f && stepCounter > 5) {
                            stepTwoCompleted = true;
                            stepCounter = 0;
                        }
                    }
                } else {
                    // After the test has ended, further polls only stop the loop and show the
                    // summary if it was not saved; returning here skips the lastTime update.
                    if (stepThreeCompleted) {
                        stopped = true;
                        if (!hasSaved)
                            showSummary();
                        return;
                    }

                    if (!hasSpokenStepThree) {
                        voiceAssistant.log(getTextById(R.string.speak_battery_test));
                        hasSpokenStepThree = true;
                    }

                    // Demo current swings around 6.5. After 20 step-three polls it forces negative
                    // current, SOC 39.8 and a total of 942, so the negative branch below ends the
                    // test on that poll.
                    if (vehicle.isDemo()) {
                        current = (current > 6.5f)? (current -2f):(current + 0.5f);
                        stepCounter++;
                        if(stepCounter>20){
                            current = -10f;
                            soc = 39.8f;
                            speed = 0f;
                            ampHourTotal = 942f;
                        }
                    }

                    if (speed > 10f)
                        carDrovenDuringTest = true;
                    else if (speed > 5f)
                        carMovedDuringTest = true;

                    // Only non-negative current is summed here. Above 8 counts toward
                    // overDischargeCount, below 4 shows the done message, and otherwise a
                    // 15-minute countdown runs from origTime, e.g. 300 s elapsed shows 600 seconds
                    // left.
                    if (current >= 0) {
                        ampHourTotal += (current * milliHoursDifference);

                        if (current > 8) {
                            statusView.setText(getTextById(R.string.description_limit_kilometer));
                            overDischargeCount++;
                        } else if (current < 4) {
                            statusView.setText(getTextById(R.string.description_battery_done));
                        } else {
                            long countdownSeconds = 15 * 60;
                            long elapsedSeconds = (millisInput - origTime) / 1000;
                            if ((countdownSeconds - elapsedSeconds) > 0)
                                statusView.setText(getTextById(R.string.message_battery_discharged_within) + getTextById(R.string.message_battery_discharged_in) + " " + (countdownSeconds - elapsedSeconds) + " " + getTextById(R.string.seconds));
                            else {
                                statusView.setText(getTextById(R.string.message_battery_discharged_within) +
                                        getTextById(R.string.message_battery_discharged_less));
                            }
                        }

                        // The lowest block is sampled only while SOC is strictly between 51 and
                        // 55.
                        if (soc > 51 && soc < 55)
                            updateLowestBlock(blockVoltages);

                    } else {
                        // Negative current marks the end of discharge; endSoc is 52 for Gen4 and
                        // 43 otherwise.
                        int endSoc = vehicle.isGen4 ? 52 : 43;
                        // While soc is above endSoc, negative current is still summed, lowering
                        // ampHourTotal, for up to 14 polls; the 15th poll, or any poll with soc at
                        // or below endSoc, ends the test.
                        if (soc > endSoc) {
                            ampHourTotal += current * milliHoursDifference;
                            chargingCount++;
                            if (chargingCount < 15)
                                return;
                        }

                        // From here the test is over: the poll loop stops and both gauges are
                        // hidden.
                        stopped = true;
                        stepThreeCompleted = true;
                        bar2Visible = bar1Visible = false;
                        progressBar.setVisibility(View.GONE);
                        speedometer.setVisibility(View.GONE);

                        String weakBlocks = findWeakBlocks(blockVoltages);
                        // The long division by 1000 happens before the float conversion, so only
                        // whole seconds are kept.
                        float elapsedSeconds = (millisInput - origTime) / 1000;

                        float capacity = 0f;
                        if (vehicle.isGen4_5) {
                            capacity = 58.8f;
                        } else if (vehicle.isGen4) {
                            capacity = 74f;
                        } else {
                            capacity = 69.8f;
                        }
                        // E.g. demo values 942 and SOC 39.8 on a non-Gen4 car give 110 * 942 /
                        // (69.8 - 39.8) = 3454; on Gen4 the divisor is 34.2, giving about 3030.
                        float estimatedCapacity = (110f * ampHourTotal) / (capacity - soc);

                        // Large estimates are compressed, e.g. 6000 becomes 1772 + 3960 = 5732.
                        if (estimatedCapacity > 5200f) {
                            estimatedCapacity = 1772f + (estimatedCapacity * 0.66f);
                        }
                        StringBuilder builder = new StringBuilder(getTextById(R.string.action_battery_test) + "\n\n" + getTextById(R.string.tested_on) + " " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date())
                                + "\n\n" + getTextById(R.string.vin) + " " + (vehicle.getVin().isEmpty() ? getTextById(R.string.message_no_vin_detected) : vehicle.getVin()) + "\n");
                        StringBuilder builder2 = new StringBuilder("");

                        // Driving discards the result. resetState clears the step flags but not
                        // stopped, so polling ends until the next onStart. Otherwise at most one
                        // warning is added, checked in the order moved, overdischarge above 40
                        // polls, charging above 13 polls.
                        if (carDrovenDuringTest) {
                            statusView.setText(getTextById(R.string.error_car_driving_during_test));
                            resultView.setText("");
                            resetState();
                            return;
                        } else if (carMovedDuringTest) {
                            builder2.append(getTextById(R.string.error_car_moved_during_test));
                        } else if (overDischargeCount > 40) {
                            builder2.append(getTextById(R.string.error_car_overdischarge_during_test));
                        } else if (chargingCount > 13) {
                            builder2.append(getTextById(R.string.error_car_charging_during_test));
                        }

                        // The shown figure is estimatedCapacity / 65, e.g. 3454 / 65 = 53.14,
                        // which falls in the fair band.
                        builder2.append(getTextById(R.string.health_condition_capacity) + " " + NumberFormatUtils.roundToScale(1f * estimatedCapacity / 65f, 2) + getTextById(R.string.energy));
                        float capacityPercent = estimatedCapacity / 65f;
                        // capacityPercent is the shown capacity figure before rounding; bands are 90, 70, 50
                        // and 40.
                        if (capacityPercent >= 90f) {
                            builder2.append(" " + getTextById(R.string.health_condition_new));
                        } else if (capacityPercent >= 70f) {
                            builder2.append(" " + getTextById(R.string.health_condition_good));
                        } else if (capacityPercent >= 50f) {
                            builder2.append(" " + getTextById(R.string.health_condition_fair));
                        } else if (capacityPercent >= 40f) {
                            builder2.append(" " + getTextById(R.string.health_condition_poor));
                        } else
                            builder2.append(" " + getTextById(R.string.health_condition_damage));

                        // Demo mode reports fixed block lists instead of the measured ones.
                        if (vehicle.isDemo()) {
                            builder2.append("\n" + getTextById(R.string.discharged_blocks_list) + "12");
                            builder2.append("\n" + getTextById(R.string.weak_blocks_list) + "12, 13");
                        } else {
                            // A block is reported as discharged only when the same block was
                            // highest at the start and lowest later.
                            if (highestVoltBlock == lowestVoltBlock )
                                builder2.append("\n" + getTextById(R.string.discharged_blocks_list) + highestVoltBlock);
                            if (!weakBlocks.isEmpty())
                                builder2.append("\n" + getTextById(R.string.weak_blocks_list) + weakBlocks);
                        }

                        summaryText = builder.toString();
                        detailText = builder2.toString();

                        // The summary is shown before the file is written, so a failure while
                        // writing still leaves the result on screen.
                        showSummary();
                        // Demo runs are not logged. createNewFile can throw IOException, which
                        // lands in the generic catch below and sets the idle status text.
                        if (!vehicle.isDemo() && isAdded()) {
                            logBuilder = new StringBuilder();
                            final String logPath = StorageUtils.getHistoryDirectory(getActivity()) + File.separator + "BatteryTestLog.csv";

                            File file = new File(logPath);
                            // The header is written only when this call creates the file, so rows
                            // keep appending under a single header.
                            if (!file.exists()) {
                                file.createNewFile();
                                logBuilder.append("VIN number,Power dissipation mSummary,")
                                        .append("Batt Temp#1(F),Batt Temp#2(F),Batt Temp#3(F),")
                                        .append("SOC before test(%),SOC after test(%),")
                                        .append("Delta SOC(%),Power withdraw(mAh),Voltage before test,Voltage after test,Time elapsed,estimated Capacity,DateTime\n");
                            }
                            // One row per finished test; temperatures must hold at least three
                            // entries and socValues two.
                            logBuilder
                                    .append(vehicle.getVin()).append(",Discharge from ").append(origSoc).append("% to 40%,")
                                    .append(temperatures.get(0)).append(',')
                                    .append(temperatures.get(1)).append(',').append(temperatures.get(2)).append(',')
                                    .append(Float.toString(origSoc)).append(',')
                                    .append(Float.toString(soc)).append(',')
                                    .append(Float.toString(socValues.get(1))).append(',')
                                    .append(NumberFormatUtils.roundToScale(ampHourTotal, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(origVolt, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(blockAverage, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(elapsedSeconds, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(estimatedCapacity, 2)).append(',')
                                    .append(DateFormatter.formatTime(millisInput, "MM/dd/yyyy hh:mm:ss a"))
                                    .append("\n");
                            if (weakBlocks.isEmpty())
                                weakBlocks = "none";


                            // Append mode keeps earlier rows; writeLog writes this row and closes
                            // the stream.
                            logStream = new FileOutputStream(file, true);
                            writeLog(logBuilder.toString());
                        }
                    }
                }
                // The early return for negative current above endSoc skips this line, so the next
                // poll's interval also covers that poll.
                lastTime = millisInput;
            }
            // A finished test shows the summary guide; otherwise the live pack sum, block average,
            // SOC, current and power are shown.
            resultView.setVisibility(View.VISIBLE);
            if (stepThreeCompleted) {
                resultView.setText(R.string.description_summary);
            } else {
                resultView.setText(getTextById(R.string.hybrid_battery_capacity) + ": " + NumberFormatUtils.roundToScale(packVoltage, 2) + "v, "
                        + getTextById(R.string.hybrid_battery_voltage) + ": " + NumberFormatUtils.roundToScale(blockAverage, 2) + "v, "
                        + getTextById(R.string.hybrid_battery_soc) + ":" + NumberFormatUtils.roundToScale(soc, 2) + "%, "
                        + getTextById(R.string.hybrid_battery_current) + ": " + NumberFormatUtils.roundToScale(current, 2) + "Amp, "
                        + getTextById(R.string.hybrid_battery_power) + ": " + NumberFormatUtils.roundToScale(power, 2) + "HP"
                );
            }
        } catch (IndexOutOfBoundsException e) {
            stopped = true;
            if (retryCount < 3) {
                retryCount++;
                obdTask = new ObdPollTask();
                stopped = false;
                obdTask.execute();
            } else
                ToastUtils.showLong( "Error reading data from OBD2, error: " + e.getMessage());
        } catch (Exception e) {
            statusView.setText(getTextById(R.string.configure_idle));
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * One poll round of the discharge-test flow, used when dtcRead or headerSet is set. Step zero
     * waits for SOC to fall below socThreshold, step one waits for isSocSufficient to see it back
     * at that level, step two records a baseline, and step three integrates current until it turns
     * negative and the test ends, then rates the energy. power is not read here, so the readings
     * line shows its last value.
     */
    private void updateDischargeTest() {
        try {
            long millisInput = Calendar.getInstance().getTimeInMillis();
            List<Float> blockVoltages = ObdConnection.adapter.getPrimaryValues();
            List<Float> socValues = ObdConnection.adapter.getSocAndDeltaSoc();
            List<Float> temperatures = ObdConnection.adapter.getExtraValues();
            Float speed = ObdConnection.adapter.getVehicleSpeed();
            int rpm = ObdConnection.adapter.getRpmValue();

            // headerSet cars use 18/13 as start and bottom SOC; others use 28/18.
            float socThreshold = vehicle.headerSet ? 18f : 28f;
            float bottomSoc =  vehicle.headerSet ? 13f : 18f;
            float packVoltage = 0;
            for (int i = 0; i < ObdConnection.blockCount; i++) {
                packVoltage += NumberFormatUtils.roundToScale(blockVoltages.get(i), 2).floatValue();
            }
            float blockAverage = (packVoltage / vehicle.bladeCount);

            current = ObdConnection.adapter.getPackCurrent();
            soc = socValues.get(0);
            speedometer.speedTo(current);

            if (!stepZeroCompleted) { // Wait until SOC drops below the threshold
               // The bar stays at 0 while the test waits for SOC to drop.
               progressBar.setCurrentValues(0);
                if (soc >= socThreshold) {
                    if (!stepZeroMessageShown) {
                        voiceAssistant.log(getTextById(R.string.speak_wait_for_soc_to_drop));
                        stepZeroMessageShown = true;
                    }
                    statusView.setText(preparingMessage);
                } else {
                    stepZeroCompleted = true;
                }
            } else if (!stepOneCompleted) {
                // Maps socThreshold to 100 and bottomSoc to 0: with headerSet, soc 18 gives
                // (18 - 13) * 20 = 100; without, soc 28 gives (28 - 18) * 10 = 100.
                if (vehicle.headerSet)
                    progressBar.setCurrentValues((soc - 13f) * 20);
                else
                    progressBar.setCurrentValues((soc - 18f) * 10);

                if (!preTestSpoken) {
                    voiceAssistant.log(getTextById(R.string.speak_ensure_pronount_d_mode));
                    preTestSpoken = true;
                }

                if (!phaseTwoStarted) {
                   statusView.setText(idleMessage);
                    if (current < -10f)
                        phaseTwoStarted = true;
                } else {
                    if (current > -10f) {
                        statusView.setText(getTextById(R.string.description_reach_speed));
                        YoYo.with(Techniques.Flash).duration(2000).repeat(1).playOn(statusView);
                        flashPending = true;
                    }
                    if (rpm < 1000 && flashPending) {
                        flashPending = false;
                        phaseTwoStarted = false;

                        if (progressBar.getCurrentValues() < 88f)
                            progressOffset += 2;

                        YoYo.with(Techniques.Flash).playOn(statusView).stop();
                    }
                }

                if (speed > 3f)
                    progressOffset = 0;

                // Once SOC is back at the threshold, resetCharge advances to step two and the
                // highest block is taken from this poll.
                if (isSocSufficient(speed)) {
                    resetCharge();
                    updateHighestBlock(blockVoltages);
                }
            } else {
                // elapsed milliseconds / 3600 gives milli-hours, so current * value is in mAh
                float milliHoursDifference = (millisInput - lastTime) / 3600f;
                // Same baseline phase as the charge test: origVolt and origSoc follow each poll,
                // and it completes on current above 5 after more than 5 polls.
                if (!stepTwoCompleted) {
                    if (!stepTwoSpoken) {
                        if (!vehicle.isDemo())
                            voiceAssistant.stop();

                        voiceAssistant.log(getTextById(R.string.speak_battery_will_be_charged));
                        stepTwoSpoken = true;
                    }

                    statusView.setText(getTextById(R.string.message_battery_will_be_charged));

                    origVolt = blockAverage;
                    origSoc = soc;
                    stepCounter++;
                    if (current >= 0f) {
                        ampHourTotal += (current * milliHoursDifference);
                        origTime = millisInput;

                        if (current > 5f && stepCounter > 5) {
                            stepTwoCompleted = true;
                            stepCounter = 0;
                        }
                    }
                } else {
                    if (stepThreeCompleted) {
                        stopped = true;
                        if (!hasSaved)
                            showSummary();
                        return;
                    }

                    if (!hasSpokenStepThree) {
                        voiceAssistant.log(getTextById(R.string.speak_battery_test));
                        hasSpokenStepThree = true;
                    }

                    if (speed > 10f)
                        carDrovenDuringTest = true;
                    else if (speed > 5f)
                        carMovedDuringTest = true;

                    if (current >= 0) {
                        ampHourTotal += (current * milliHoursDifference);
                        if (current > 8) {
                            statusView.setText(getTextById(R.string.description_limit_kilometer));
                            overDischargeCount++;
                        } else if (current < 4) {
                            statusView.setText(getTextById(R.string.description_battery_done));
                        } else {
                            // The countdown is 15 minutes for headerSet cars and 20 minutes
                            // otherwise, measured from origTime.
                            long countdownSeconds = vehicle.headerSet ? 15 * 60 : 20 * 60;
                            long elapsedSeconds = (millisInput - origTime) / 1000;
                            if ((countdownSeconds - elapsedSeconds) > 0)
                                statusView.setText(getTextById(R.string.message_battery_discharged_within) + getTextById(R.string.message_battery_discharged_in) + " " + (countdownSeconds - elapsedSeconds) + " " + getTextById(R.string.seconds));
                            else {
                                statusView.setText(getTextById(R.string.message_battery_discharged_within) +
                                        getTextById(R.string.message_battery_discharged_less));
                            }
                        }
                        // The lowest block is sampled only within one SOC point above the bottom,
                        // e.g. between 13 and 14 with headerSet.
                        if (soc > bottomSoc && soc < bottomSoc + 1)
                            updateLowestBlock(blockVoltages);

                    } else {
                        // endSoc is 14 with headerSet and 19 otherwise.
                        int endSoc = (int) bottomSoc + 1;
                        // While SOC is above endSoc, negative current lowers ampHourTotal for up
                        // to 14 polls; the 15th such poll, or SOC at or below endSoc, ends the
                        // test.
                        if (soc > endSoc) {
                            ampHourTotal += (current * milliHoursDifference);
                            chargingCount++;
                            if (chargingCount < 15)
                                return;
                        }

                        stopped = true;
                        stepThreeCompleted = true;
                        bar2Visible = bar1Visible = false;
                        progressBar.setVisibility(View.GONE);
                        speedometer.setVisibility(View.GONE);

                        // Whole seconds, since the long division happens before the float
                        // conversion.
                        float elapsedSeconds = (millisInput - origTime) / 1000;

                        // temperatures.get(1) is converted from Fahrenheit to Celsius unless isUnitMetric() is
                        // true; e.g. 50 becomes 10.
                        float temperature = temperatures.get(1);
                        if (!vehicle.isUnitMetric()) {
                            temperature = ((temperature - 32)*5 ) / 9;
                        }
                        // Below 27 °C the displayed capacity is scaled up by 0.01 per degree under
                        // 127, e.g. 10 °C gives 1.17; the formula reaches 1.0 at 27, so the two
                        // ranges meet.
                        float temperatureFactor = 1f;
                        if(temperature<27f){
                            temperatureFactor = 1.27f + temperature * -0.01f;
                        }
                        // Energy per SOC point scaled by 100, e.g. 2000 summed over a drop from 28
                        // to 18 gives 100 * 2000 / 10 = 20000.
                        float energy = 100 * ampHourTotal / (origSoc - soc);

                        StringBuilder builder = new StringBuilder(getTextById(R.string.action_battery_test) + "\n\n" + getTextById(R.string.tested_on) + " " + DateFormatter.formatTime(millisInput, "MM/dd/yyyy hh:mm:ss") + "\n\n"
                                + getTextById(R.string.vin) + " " + (vehicle.getVin().isEmpty() ? getTextById(R.string.message_no_vin_detected) : vehicle.getVin()) + "\n");
                        StringBuilder builder2 = new StringBuilder("");

                        // Driving again discards the result, and at most one warning follows; the
                        // overdischarge limit here is 25 polls rather than 40.
                        if (carDrovenDuringTest) {
                            this.statusView.setText(getTextById(R.string.error_car_driving_during_test));
                            resultView.setText("");
                            resetState();
                            return;
                        } else if (carMovedDuringTest) {
                            builder2.append(getTextById(R.string.error_car_moved_during_test));
                        } else if (overDischargeCount > 25) {
                            builder2.append(getTextById(R.string.error_car_overdischarge_during_test));
                        } else if (chargingCount > 13) {
                            builder2.append(getTextById(R.string.error_car_charging_during_test));
                        }
                        // Only the displayed figure is multiplied by temperatureFactor; the rating below uses
                        // energy / 212.35 without it, so 20000 rates new at about 94.18 whatever
                        // the temperature.
                        builder2.append(getTextById(R.string.health_condition_capacity) + " " + NumberFormatUtils.roundToScale(temperatureFactor * energy / 212.35f, 2) + getTextById(R.string.energy));
                        // Rating bands here are 90, 80, 60 and 40, narrower than the charge test's
                        // 90, 70, 50 and 40.
                        double fCap = energy / 212.35;
                        if (fCap >= 90.0) {
                            builder2.append(" " + getTextById(R.string.health_condition_new));
                        } else if (fCap >= 80.0) {
                            builder2.append(" " + getTextById(R.string.health_condition_good));
                        } else if (fCap >= 60.0) {
                            builder2.append(" " + getTextById(R.string.health_condition_fair));
                        } else if (fCap >= 40.0) {
                            builder2.append(" " + getTextById(R.string.health_condition_poor));
                        } else
                            builder2.append(" " + getTextById(R.string.health_condition_damage));
                        // The discharged block is added on the same line only when it is nonzero
                        // and was both the highest and the lowest block.
                        if (highestVoltBlock == lowestVoltBlock && lowestVoltBlock!=0){
                            builder2.append(" "+ getTextById(R.string.discharged_blocks_list) + highestVoltBlock);
                        }

                        summaryText = builder.toString();
                        detailText = builder2.toString();
                        showSummary();
                        // Unlike the charge test there is no demo check, so any attached run is
                        // logged.
                        if (isAdded()) {
                            logBuilder = new StringBuilder();
                            final String logPath = StorageUtils.getHistoryDirectory(getActivity()) + File.separator + "BatteryTestLog.csv";

                            File file = new File(logPath);
                            if (!file.exists()) {
                                file.createNewFile();
                                logBuilder.append("VIN number,Power dissipation mSummary,")
                                        .append("Batt Temp#1(F),Batt Temp#2(F),Batt Temp#3(F),")
                                        .append("SOC before test(%),SOC after test(%),")
                                        .append("Delta SOC(%),Power withdraw(mAh),Voltage before test,Voltage after test,Time elapsed,estimated Capacity,DateTime\n");
                            }
                            logBuilder
                                    .append(vehicle.getVin()).append(",Discharge from ").append(origSoc).append("% to 18.04%,")
                                    .append(temperatures.get(0)).append(',')
                                    .append(temperatures.get(1)).append(',').append(temperatures.get(2)).append(',')
                                    .append(Float.toString(origSoc)).append(',')
                                    .append(Float.toString(soc)).append(',')
                                    .append(Float.toString(socValues.get(1))).append(',')
                                    .append(NumberFormatUtils.roundToScale(ampHourTotal, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(origVolt, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(blockAverage, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(elapsedSeconds, 2)).append(',')
                                    .append(NumberFormatUtils.roundToScale(energy, 2)).append(',')
                                    .append(DateFormatter.formatTime(millisInput, "MM/dd/yyyy hh:mm:ss a"))
                                    .append("\n");
                            // Append mode; writeLog writes the row and closes the stream.
                            logStream = new FileOutputStream(file, true);
                            writeLog(logBuilder.toString());
                        }
                    }
                }
                lastTime = millisInput;
            }
            // A finished test shows a fixed rating guide; otherwise the live readings as in the
            // charge test.
            resultView.setVisibility(View.VISIBLE);
            if (stepThreeCompleted) {
                resultView.setText("95% - new condition, 85% - good condition, 75% - fair condition, 45% - poor condition, lower than 40% - need replacement soon");
            } else {
                resultView.setText(getTextById(R.string.hybrid_battery_capacity) + ": " + NumberFormatUtils.roundToScale(packVoltage, 2) + "v, "
                        + getTextById(R.string.hybrid_battery_voltage) + ": " + NumberFormatUtils.roundToScale(blockAverage, 2) + "v, "
                        + getTextById(R.string.hybrid_battery_soc) + ":" + NumberFormatUtils.roundToScale(soc, 2) + "%, "
                        + getTextById(R.string.hybrid_battery_current) + ": " + NumberFormatUtils.roundToScale(current, 2) + "Amp, "
                        + getTextById(R.string.hybrid_battery_power) + ": " + NumberFormatUtils.roundToScale(power, 2) + "HP"
                );
            }

        } catch (IndexOutOfBoundsException e) {
            stopped = true;
            if (retryCount < 3) {
                retryCount++;
                obdTask = new ObdPollTask();
                stopped = false;
                obdTask.execute();
            } else
                ToastUtils.showLong( "Error reading data from OBD2, error: " + e.getMessage());
        } catch (Exception e) {
            statusView.setText(getTextById(R.string.configure_idle));
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * Sends detailText from the capacity label to its end to voiceAssistant, so detailText must
     * contain that label or substring throws. It then puts the full result in the status view and
     * opens the popup while attached.
     */
    private void showSummary() {
        voiceAssistant.log(detailText.toString().substring(detailText.toString().indexOf(getTextById(R.string.health_condition_capacity)), detailText.toString().length()));
        statusView.setText(summaryText.toString() +detailText.toString());
        statusView.setGravity(Gravity.CENTER);
        resultView.setVisibility(View.VISIBLE);
        if(isAdded())
            showResultPopup(summaryText.toString(), detailText.toString());
    }

    /**
     * Builds the result popup only on the first call; resultPopup is never cleared, so later calls
     * return at once and one fragment instance shows one popup.
     */
    private void showResultPopup(String title, String content) {
        if (resultPopup != null)
            return;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = getView();
        View layout = inflater.inflate(R.layout.on_state_certification_popup, (ViewGroup) rootView.findViewById(R.id.container_pagination));

        // Landscape uses half the width and 90% of the height; portrait uses 7/11 by 2/3, e.g.
        // 1080x1920 gives 687x1280.
        int width = PopupUtils.getScreenSize(getActivity()).x, height = PopupUtils.getScreenSize(getActivity()).y;
        if (width > height) {
            resultPopup = new PopupWindow(layout, width / 2, height * 9 / 10, true);
        } else {
            resultPopup = new PopupWindow(layout, width * 7 / 11, height * 2 / 3, true);
        }

        // The share and close listeners assume these buttons are in the inflated layout.
        shareButton = layout.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(shareClickListener);

        closeButton = layout.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(closeClickListener);

        resultPopup.setOutsideTouchable(true);
        resultPopup.setTouchable(true);
        resultPopup.setBackgroundDrawable(new ColorDrawable());
        // Shown centred over the fragment view before the texts are filled in; the TextViews
        // update in place.
        resultPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        TextView titleText = layout.findViewById(R.id.titleText);
        titleText.setText("\n" + getTextById(R.string.certification_title) + "\n\n" + title);

        titleText.setGravity(Gravity.CENTER);
        TextView contentText = layout.findViewById(R.id.contentText);
        contentText.setText(content);

    }


    /**
     * Casts the host to MainActivity, so any other host throws ClassCastException. Unlocks the
     * drawer, sets the title and restores the drawer indicator.
     */
    private void resetMainActivity() {
        MainActivity activity = (MainActivity) getActivity();
        activity.setDrawerLocked(false);
        activity.setActionBarTitle(getTextById(R.string.action_battery_test));
        activity.enableDrawerIndicator();
    }


    /**
     * Writes the row with the platform default charset, then closes the stream, so every row needs
     * a newly opened logStream. A write failure is reported by log, toast and status text.
     */
    private void writeLog(String logText) {
        try {
            logStream.write(logText.getBytes());
            if (logStream != null)
                logStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            ToastUtils.showLong("Error writing file");
            statusView.setText("File write failed");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Keys must match those read in onActivityCreated. ampHourTotal goes to the static
     * ObdConnection.voltage rather than the bundle, and onStart reads it back. progressOffset,
     * stepCounter, phaseTwoStarted and the other voice flags are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putLong("mOrigTime", origTime);
        savedInstanceState.putLong("mLastTime", lastTime);
        savedInstanceState.putFloat("mOrigVolt", origVolt);
        savedInstanceState.putFloat("mOrigSOC", origSoc);
        savedInstanceState.putFloat("mCurrent", current);
        savedInstanceState.putFloat("mSOC", soc);
        ObdConnection.voltage = ampHourTotal;
        savedInstanceState.putBoolean("mStepOneCompleted", stepOneCompleted);
        savedInstanceState.putBoolean("mStepZeroCompleted", stepZeroCompleted);
        savedInstanceState.putBoolean("mStepTwoCompleted", stepTwoCompleted);
        savedInstanceState.putBoolean("mStepThreeCompleted", stepThreeCompleted);
        savedInstanceState.putBoolean("m_bCarMoveDuringTest", carMovedDuringTest);
        savedInstanceState.putBoolean("m_bCarDriveDuringTest", carDrovenDuringTest);
        savedInstanceState.putBoolean("hasSpokenStepThree", hasSpokenStepThree);
        savedInstanceState.putInt("m_nCarChargingDuringTest", chargingCount);
        savedInstanceState.putInt("m_nOverDischargeDuringTest", overDischargeCount);
        savedInstanceState.putInt("m_nHighestVoltBlock", highestVoltBlock);
        savedInstanceState.putInt("m_nLowestVoltBlock", lowestVoltBlock);
        savedInstanceState.putBoolean("m_bBar1Visible", bar1Visible);
        savedInstanceState.putBoolean("m_bBar2Visible", bar2Visible);
        savedInstanceState.putBoolean("hasSaved", hasSaved);
        savedInstanceState.putString("mSummary", summaryText);
        savedInstanceState.putString("mSummary2", detailText);
    }

    /**
     * Each start clears stopped, restores ampHourTotal from ObdConnection.voltage, takes the
     * shared ObdConnection instance and launches a new poll task; onStop cancels it.
     */
    @Override
    public void onStart() {
        super.onStart();
        ObdConnection.connectedFlag = false;
        stopped = false;
        resetMainActivity();

        idleMessage = getTextById(R.string.ensure_position_mode);
        preparingMessage = getTextById(R.string.message_battery_test_preparing);

        vehicle = ObdConnection.getInstance();
        // Must come after vehicle is set, because the updates read from both the instance and the
        // static fields.
        ampHourTotal = ObdConnection.voltage;

        if (vehicle.isDemo())
            speedometer.setWithTremble(true);

        try {
            obdTask = new ObdPollTask();
            obdTask.execute();
        } catch (Exception e) {
            ToastUtils.showLong( "onCreate error " + e.getMessage());
            Log.d("onCreate error", e.getMessage());
        }
    }


    /**
     * stopped ends the loop at its next check, and cancel(true) interrupts the 500 ms sleep so the
     * task exits sooner; any failure here is only reported.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            stopped = true;

            voiceAssistant.stop();

            if (logStream != null)
                logStream.close();

            if (obdTask != null)
                obdTask.cancel(true);

        } catch (Exception e) {
            ToastUtils.showLong( "OBD2 onStop error");
            Log.d("OBD2 onStop error", e.getMessage());
        }
    }

    /**
     * Binds the views that setupSpeedometer, the updates and onActivityCreated use, so it must run
     * before polling starts in onStart.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        statusView = view.findViewById(R.id.statusText);
        resultView = view.findViewById(R.id.resultText);
        progressBar = view.findViewById(R.id.bfsBar);
        speedometer = view.findViewById(R.id.bfsSpeedView);
        setupSpeedometer();

        StorageUtils.checkWriteStorage(getActivity());
        StorageUtils.requestReadStorage(getActivity());

    }

    /**
     * Starts the measuring phases: steps zero and one are marked done, steps two and three
     * cleared, and the baselines and total zeroed. lastTime is set 800 ms back so the first
     * integrated interval is not zero. The progress bar is swapped for the speedometer; the
     * warning counters are left unchanged.
     */
    public void resetCharge() {
        origSoc = 0f;
        origVolt = 0f;
        origTime = 0l;
        ampHourTotal = 0f;
        lastTime = Calendar.getInstance().getTimeInMillis() - 800;
        bar1Visible = false;
        bar2Visible = true;
        stepZeroCompleted = stepOneCompleted = true;
        stepTwoCompleted = stepThreeCompleted = false;
        statusView.setText("");
        progressBar.setVisibility(bar1Visible ? View.VISIBLE : View.GONE);
        speedometer.setVisibility(bar2Visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the test to its first step and clears the counters and movement flags. The later
     * lastTime assignment replaces the 0 set just before. It touches no views, voice flags, block
     * numbers, progressOffset or retryCount.
     */
    public void resetState() {
        origSoc = 0f;
        origVolt = 0f;
        lastTime = origTime = 0l;
        ampHourTotal = 0f;
        lastTime = Calendar.getInstance().getTimeInMillis() - 800;
        bar1Visible = true;
        bar2Visible = false;
        phaseTwoStarted = flashPending = stepZeroCompleted = stepOneCompleted = stepTwoCompleted = stepThreeCompleted = carMovedDuringTest = carDrovenDuringTest = false;
        stepCounter = 0;
        overDischargeCount = 0;
        chargingCount = 0;
    }

    /**
     * Runs after onViewCreated, so the gauges exist when their saved visibility is applied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            origTime = savedInstanceState.getLong("mOrigTime");
            lastTime = savedInstanceState.getLong("mLastTime");
            origVolt = savedInstanceState.getFloat("mOrigVolt");
            origSoc = savedInstanceState.getFloat("mOrigSOC");
            current = savedInstanceState.getFloat("mCurrent");
            soc = savedInstanceState.getFloat("mSOC");
            stepZeroCompleted = savedInstanceState.getBoolean("mStepZeroCompleted");
            stepOneCompleted = savedInstanceState.getBoolean("mStepOneCompleted");
            stepTwoCompleted = savedInstanceState.getBoolean("mStepTwoCompleted");
            stepThreeCompleted = savedInstanceState.getBoolean("mStepThreeCompleted");
            carMovedDuringTest = savedInstanceState.getBoolean("m_bCarMoveDuringTest");
            carDrovenDuringTest = savedInstanceState.getBoolean("m_bCarDriveDuringTest");
            hasSpokenStepThree = savedInstanceState.getBoolean("hasSpokenStepThree");
            chargingCount = savedInstanceState.getInt("m_nCarChargingDuringTest");
            overDischargeCount = savedInstanceState.getInt("m_nOverDischargeDuringTest");
            highestVoltBlock = savedInstanceState.getInt("m_nHighestVoltBlock");
            lowestVoltBlock = savedInstanceState.getInt("m_nLowestVoltBlock");
            bar1Visible = savedInstanceState.getBoolean("m_bBar1Visible");
            bar2Visible = savedInstanceState.getBoolean("m_bBar2Visible");
            hasSaved = savedInstanceState.getBoolean("hasSaved");
            summaryText = savedInstanceState.getString("mSummary");
            detailText = savedInstanceState.getString("mSummary2");
            progressBar.setVisibility(bar1Visible ? View.VISIBLE : View.GONE);
            speedometer.setVisibility(bar2Visible ? View.VISIBLE : View.GONE);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the logger does not hold this activity.
        voiceAssistant = SessionLogger.getInstance(getActivity().getApplicationContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.state_battery_fragment, container, false);
        // resetState touches no views, so it can run before onViewCreated binds them.
        resetState();
        return parentView;
    }



    /**
     * Background poller. Each round refreshes the adapter, posts one update to the UI thread and
     * sleeps 500 ms until stopped or cancelled.
     */
    private class ObdPollTask extends AsyncTask<Void, Void, Void> {

        protected Void pollData(Void... params) {
            try {
                // A reader is created only when none exists yet; an IOException on refresh
                // replaces it.
                if (vehicle.adapter == null) {
                    vehicle.adapter = new VehicleDataReader();
                }

                while (!stopped && !isCancelled()) {
                    try {
                        vehicle.adapter.refresh();
                        // A successful refresh clears the retry count that the UI-thread handlers
                        // also use.
                        retryCount = 0;
                    } catch (IOException e) {
                        if (!stopped) {
                            // After more than three failed refreshes in a row the loop stops and
                            // shows the idle message; until then each failure reconnects the
                            // socket and builds a new reader.
                            if (retryCount > 3) {
                                stopped = true;
                                ToastUtils.showLong(  getTextById(R.string.configure_idle));
                                continue;
                            } else {
                                retryCount++;
                                ObdSocketConnector.connect(vehicle);
                                vehicle.adapter = new VehicleDataReader();
                            }
                        }
                    }

                    // If the fragment is detached, getActivity() returns null and the exception
                    // lands in the outer catch, which ends the loop.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // headerSet or dtcRead selects the discharge flow; otherwise the
                            // charge flow runs.
                            if (vehicle.dtcRead || vehicle.headerSet) {
                                updateDischargeTest();
                            } else {
                                updateChargeTest();
                            }
                        }
                    });

                    // The integration interval is therefore about 0.5 s plus refresh time, e.g.
                    // 500 ms is 0.139 milli-hours, so 6 A adds about 0.83.
                    Thread.sleep(500);
                }

            } catch (InterruptedException ie) {
                // Reached when cancel(true) interrupts the sleep; the task simply returns.
                isCancelled();
            } catch (Exception e) {
                // Any other failure ends polling; the log stream is flushed and closed if one is
                // open.
                Log.d("ERROR", e.getMessage());

                try {
                    if (logStream != null) {
                        logStream.flush();
                        logStream.close();
                    }
                } catch (IOException ioe) {
                    Log.d("ERROR closing stream", ioe.getMessage());
                }
            }

            return null;
        }

        protected void finishPoll(Void x) {
            // Delegates to AsyncTask's default onPostExecute; nothing is done with the result.
            super.onPostExecute(x);
        }

        @Override
        protected Void doInBackground(Void... sleeps) {
            // The whole polling loop runs here, on the task's background thread.
            return pollData(sleeps);
        }

        @Override
        protected void onPostExecute(Void x) {
            finishPoll(x);
        }
    }
}
