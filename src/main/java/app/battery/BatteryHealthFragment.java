/*
 * Runs a polled battery health check on readings from a shared OBD connection and reports it as
 * colored status lines, an arc progress value, logged voice messages and a shareable report popup.
 * onViewCreated binds the views, and onResume sizes the status text and starts PollTask. PollTask
 * reads the DTC codes once, then refreshes the adapter every 300 ms and hands each reading to
 * runFullTestEstima or runFastTest on the UI thread. Those two methods step through the DTC,
 * resistance and temperature results in updateStepStatus and run the upper and bottom voltage
 * checks, all of which share the done, running and pending flags and the progress fields. When the
 * checks finish, polling is cancelled, the verdict is logged once and the report popup is shown.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.ToastUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import com.talnevan.widgets.ColorArcProgressBar;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.battery2.DateFormatter;
import app.battery2.PopupUtils;
import app.battery2.ScreenCapture;
import app.battery2.StorageUtils;
import app.ecu.VehicleDataReader;
import app.obd.probe.BatteryReader;
import app.obd.probe.ObdConnection;
import app.obd.probe.ObdSocketConnector;
import app.voice.SessionLogger;
import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Several fields, among them dtcCodes, the pending flags, stopRequested and retryCount, are
 * written on the PollTask thread and read by the checks that run on the UI thread.
 */
public class BatteryHealthFragment extends Fragment {

    ColorArcProgressBar progressBar;
    TextView statusText;
    TextView dtcText;
    TextView bottomVoltText;
    TextView upperVoltText;
    TextView irText;
    TextView tempText;
    /**
     * A done flag is set once its check has written a final result. Both test methods end the run
     * when the upper, bottom and fast flags are all true.
     */
    boolean bottomVoltDone = false;
    boolean upperVoltDone = false;
    /**
     * This is set on the poll after stepCounter reaches 13. From then on the progress arc moves
     * toward progressTarget instead of following the step count.
     */
    boolean fastTestsDone = false;
    /**
     * Besides the all-done branch of both test methods, the low temperature branch of
     * updateStepStatus sets this flag. That ends the run on the next poll without waiting for the
     * voltage checks.
     */
    boolean allTestsDone = false;
    boolean dtcDone;
    boolean bottomVoltRunning = false;
    boolean upperVoltRunning = false;
    ObdConnection obdConnection;
    /**
     * This counts polls from 1 to 13. Steps 4, 8 and 12 produce the DTC, resistance and
     * temperature results. It is reset to 0 in onResume and on the poll after step 13.
     */
    int stepCounter = 0;
    /**
     * This counts consecutive refresh failures and is reset by any successful refresh. Four
     * failures each trigger a reconnect, and the fifth one in a row stops the loop.
     */
    int retryCount = 0;
    /** Restarts after a short reading; reset once the readings cover every block. */
    int restartCount = 0;
    /**
     * This is the loop condition of PollTask. It is set by onStop, by exhausted retries and when
     * all tests are done. It is also set briefly while a restart replaces the task.
     */
    private boolean stopRequested = false;
    /**
     * A new task replaces this on every onResume and on each restart after an
     * IndexOutOfBoundsException. The previous task is cancelled first only in the restart path.
     */
    private PollTask pollTask;
    /**
     * This is the value shown on the arc. During steps 1 to 13 it is step times 5, and at the end
     * it is forced to 100.
     */
    int progress = 0;
    /**
     * This is the level the arc drifts toward after the fast tests. Each voltage check that
     * finishes while progress is below it raises it by 20.
     */
    int progressTarget = 65;
    /**
     * This is obtained in onCreate and stopped in onStop. Progress and verdict messages go through
     * its log method.
     */
    SessionLogger voice;
    /**
     * These keep the in-progress message and the final verdict from being logged again on every
     * poll.
     */
    boolean spoken = false;
    boolean resultSpoken = false;
    /**
     * This is set once the popup content has been saved as a screenshot, by either button. While
     * it is true, the report popup is not shown again. It is persisted under the key "hasSaved".
     */
    boolean hasShared = false;
    /**
     * These come from the popup layout, so they stay null until showResultPopup has run.
     */
    FancyButton shareButton, closeButton;
    /**
     * PollTask sets both flags when the DTC read returns non-blank text. A pending check then runs
     * regardless of the current and either clears its flag on a clean pass or ends with a yellow
     * result.
     */
    boolean upperVoltPending = false;
    boolean bottomVoltPending = false;
    /**
     * This holds the raw DTC text until valueOrNotAvailable may replace an empty result. It is
     * read at step 4 of updateStepStatus.
     */
    String dtcCodes = "";
    /**
     * These are the current gates for starting the voltage checks. The upper check needs the
     * current below upperLimit, and the bottom check needs it above bottomLimit. runFastTest
     * reassigns both.
     */
    float upperLimit = -80;
    float bottomLimit = 100;
    /**
     * This is used only by updateUpperVoltage and updateBottomVoltage. runFastTest reassigns it on
     * each poll, except in the fallback branch when blockCount is not 15.
     */
    float voltTolerance = 0.25f;
    /**
     * These are loaded in onResume and put at the front of the result texts. The verdict checks
     * whether every text contains okPrefix, and the report removes all three again.
     */
    String okPrefix;
    String warnPrefix;
    String dtcPrefix;
    /**
     * This is created at most once per fragment instance, because showResultPopup returns early
     * when it is already set.
     */
    private PopupWindow resultPopup;

    /**
     * Both buttons are hidden while the popup content is saved as a JPEG screenshot and shown
     * again afterwards. The returned Uri is then offered through a share chooser.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            if (isAdded()) {
                Uri uri = ScreenCapture.saveScreenshot(getActivity(), resultPopup.getContentView(), "FullDiagnostic");
                hasShared = true;
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_SUBJECT, getLocalizedText(R.string.battery_share_subject));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // This grants the app chosen in the chooser read access to the screenshot Uri.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share certification"));
            }
            closeButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Closing before any share still saves one screenshot. Because hasShared is set, later closes
     * only dismiss the popup.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!hasShared) {
                hasShared = true;
                closeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                if (isAdded()) {
                    ScreenCapture.saveScreenshot(getActivity(), resultPopup.getContentView(), "FullDiagnostic");
                }
                closeButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
            }
            // The isShowing check keeps a second close from dismissing a popup that is already
            // gone.
            if (resultPopup.isShowing()) {
                resultPopup.dismiss();
            }
        }
    };

    /**
     * runFullTestEstima calls this each poll with the halved block voltages. A cell is flagged
     * when it sits below its group average by more than 0.33 for cells 1 to 6, or by more than
     * 0.25 for the others.
     */
    private void updateBottomVoltageSimple(float avgFirst, float avgRest, List sensorValues, float packCurrent) {
        // This check runs only until it is done. It starts once the current exceeds
        // bottomLimit, and continues while running or pending is set.
        if (!bottomVoltDone && (packCurrent > bottomLimit || bottomVoltRunning || bottomVoltPending)) {
            // For example, avgFirst 3.90 gives 3.57, so a first-group cell at 3.50 is flagged as
            // #N.
            double criticalValueA = avgFirst - 0.33f;
            double criticalValueB = avgRest - 0.25f;
            // Entries are appended as ",#N". The substring(1) calls below drop the leading comma,
            // so ",#2,#5" is shown as "#2,#5".
            StringBuilder errors = new StringBuilder();
            // Cells 0 to 5 are judged against avgFirst minus 0.33, the rest against avgRest minus
            // 0.25. Each list needs at least blockCount entries. Otherwise
            // IndexOutOfBoundsException reaches the restart logic in the caller.
            for (int i = 0; i < ObdConnection.blockCount; i++) {
                if (i < 6) {
                    if ((float) sensorValues.get(i) < criticalValueA)
                        errors.append(",#").append(i + 1);
                } else {
                    if ((float) sensorValues.get(i) < criticalValueB)
                        errors.append(",#").append(i + 1);
                }
            }
            // In pending mode a clean pass only clears the pending flag and returns without
            // marking the check done. The next call then needs the current gate or the running
            // flag to enter.
            if (bottomVoltPending) {
                if (errors.toString().isEmpty()) {
                    bottomVoltPending = false;
                    return;
                }
                bottomVoltText.setTextColor(Color.YELLOW);
                bottomVoltText.setText(getLocalizedText(R.string.battery_test_bottom_voltage_fail) + errors.substring(1, errors.length()));
            } else {
                // Setting running keeps later polls entering this check even after the current
                // leaves the gate. A clean pass at 30 or above returns without finishing, so the
                // check repeats until the current drops below 30.
                bottomVoltRunning = true;
                if (errors.toString().isEmpty()) {
                    if (packCurrent < 30) {
                        bottomVoltText.setTextColor(Color.CYAN);
                        bottomVoltText.setText(okPrefix + getLocalizedText(R.string.battery_test_bottom_voltage_ok));
                    } else {
                        return;
                    }

                } else {
                    bottomVoltText.setTextColor(Color.RED);
                    bottomVoltText.setText(warnPrefix + getLocalizedText(R.string.battery_test_bottom_voltage_warning) + errors.substring(1, errors.length()));
                }
            }
            bottomVoltDone = true;
            bottomVoltRunning = false;
            // This bump runs once per finished check. With progress 50 and target 65, the target
            // becomes 85 and progress jumps to 85. With progress 70 and target 65, only progress
            // rises, to 90.
            if (progressTarget > progress) {
                progressTarget += 20;
                progress = progressTarget;
            } else {
                progress += 20;
            }
        }
    }

    /**
     * runFastTest calls this with averageV. The first pass flags cells below avgVal minus
     * voltTolerance and shows them in red. The second pass flags cells more than twice the
     * tolerance below the highest value and shows them in yellow.
     */
    private void updateBottomVoltage(float avgVal, List response, Float packCurrent) {
        if (!bottomVoltDone && (packCurrent > bottomLimit || bottomVoltRunning || bottomVoltPending)) {
            // With avgVal 3.70 and tolerance 0.06, the limit is 3.64. Readings of 3.80, 3.70 and
            // 3.66 pass this test, but 3.80 minus 3.66 is 0.14, which exceeds 0.12, so the second
            // pass flags #3.
            double criticalValue = avgVal - voltTolerance;
            // Starting at 0 means any positive reading replaces it. If every reading is zero or
            // negative, it stays 0.
            float maxValue = 0;
            StringBuilder errors = new StringBuilder();
            StringBuilder errors2 = new StringBuilder();
            for (int i = 0; i < ObdConnection.blockCount; i++) {
                if ((float) response.get(i) > maxValue) {
                    maxValue = (float) response.get(i);
                }
                if ((float) response.get(i) < criticalValue) {
                    errors.append(",#").append(i + 1);
                }
            }
            for (int i = 0; i < ObdConnection.blockCount; i++) {
                if ((maxValue - (float) response.get(i)) > (voltTolerance * 2)) {
                    errors2.append(",#").append(i + 1);
                }
            }
            // In pending mode only the first list counts, and errors2 is ignored.
            if (bottomVoltPending) {
                if (errors.toString().isEmpty()) {
                    bottomVoltPending = false;
                    return;
                }
                bottomVoltText.setTextColor(Color.YELLOW);
                bottomVoltText.setText(getLocalizedText(R.string.battery_test_bottom_voltage_fail) + errors.substring(1, errors.length()));
            } else {
                bottomVoltRunning = true;
                // The red result from the first pass takes precedence. The yellow spread result is
                // shown only when no cell is below the limit.
                if (errors.toString().isEmpty()) {
                    if (errors2.toString().isEmpty()) {
                        if (packCurrent < 30) {
                            bottomVoltText.setTextColor(Color.CYAN);
                            bottomVoltText.setText(okPrefix + getLocalizedText(R.string.battery_test_bottom_voltage_ok));
                        } else {
                            return;
                        }
                    } else {
                        bottomVoltText.setTextColor(Color.YELLOW);
                        bottomVoltText.setText(warnPrefix + getLocalizedText(R.string.battery_test_bottom_voltage_fail) + errors2.substring(1, errors2.length()));
                    }
                } else {
                    bottomVoltText.setTextColor(Color.RED);
                    bottomVoltText.setText(warnPrefix + getLocalizedText(R.string.battery_test_bottom_voltage_warning) + errors.substring(1, errors.length()));
                }
            }
            bottomVoltDone = true;
            bottomVoltRunning = false;
            if (progressTarget > progress) {
                progressTarget += 20;
                progress = progressTarget;
            } else {
                progress += 20;
            }
        }
    }

    /**
     * The keys must match those read in onActivityCreated. Running and pending flags, stepCounter
     * and the spoken flags are not stored, so a new instance starts them from the field defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString("batteryDTCStatus", dtcText.getText().toString());
        outState.putInt("batteryDTCStatusColor", dtcText.getCurrentTextColor());

        outState.putString("battHealthBottomVolCheck", bottomVoltText.getText().toString());
        outState.putInt("battHealthBottomVolCheckColor", bottomVoltText.getCurrentTextColor());

        outState.putString("battHealthUpperVolCheck", upperVoltText.getText().toString());
        outState.putInt("battHealthUpperVolCheckColor", upperVoltText.getCurrentTextColor());

        outState.putString("battHealthIRCheck", irText.getText().toString());
        outState.putInt("battHealthIRCheckColor", irText.getCurrentTextColor());

        outState.putString("battHealthTempCheck", tempText.getText().toString());
        outState.putInt("battHealthTempCheckColor", tempText.getCurrentTextColor());

        outState.putInt("m_nProgress", progress);

        outState.putBoolean("bBottomVoltCompleted", bottomVoltDone);
        outState.putBoolean("bUpperVoltCompleted", upperVoltDone);
        outState.putBoolean("bFastTestsCompleted", fastTestsDone);
        outState.putBoolean("bDTCTestsCompleted", dtcDone);
        outState.putBoolean("bAllTestsCompleted", allTestsDone);
        outState.putBoolean("hasSaved", hasShared);
    }

    /**
     * Each resume starts a fresh PollTask with stepCounter and stopRequested reset. The done
     * flags, however, keep their values from before or from the restored bundle.
     */
    @Override
    public void onResume() {
        super.onResume();
        ObdConnection.connectedFlag = false;
        setupToolbar();
        stopRequested = false;
        stepCounter = 0;
        obdConnection = ObdConnection.getInstance();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        okPrefix = getLocalizedText(R.string.battery_test_OK);
        warnPrefix =  getLocalizedText(R.string.battery_test_result);
        dtcPrefix = getLocalizedText(R.string.battery_test_dtc_ok);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        int barSize;
        // The bar size is three fifths of the shorter screen side. For example, 1080 by 1920 gives
        // 648.
        if (width > height) {
            barSize = height * 3 / 5;
        } else {
            barSize = width * 3 / 5;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            statusText.setWidth(barSize);
        }
        ViewGroup.MarginLayoutParams params;
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int vsize = getResources().getDimensionPixelSize(R.dimen.bigTextSize4);
        // The top margin is a fifth of barSize, negated. 648 gives -129.6, which the cast
        // truncates to -129 and which moves statusText upward by that much.
        float upmargin = barSize / -5.0f;
        params.setMargins(vsize, (int) upmargin, vsize, 0);
        statusText.setLayoutParams(params);

        // AsyncTask.execute must be called on the UI thread. Failures here are shown as a toast
        // and logged.
        try {
            pollTask = new PollTask();
            pollTask.execute();
        } catch (Exception e) {
            ToastUtils.showLong("onCreate error " + e.getMessage());
            Log.d("onCreate error", e.getMessage());
        }
    }

    /**
     * cancel(true) interrupts the task thread, so a pending Thread.sleep throws
     * InterruptedException and the loop also sees stopRequested.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            stopRequested = true;
            voice.stop();

            if (pollTask != null)
                pollTask.cancel(true);

        } catch (Exception e) {
            ToastUtils.showLong("OBD2 onStop error");
            Log.d("OBD2 onStop error", e.getMessage());
        }
    }


    /**
     * The view fields are bound here, which happens before onActivityCreated and onResume use
     * them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        statusText = view.findViewById(R.id.statusText);
        dtcText = view.findViewById(R.id.battery_dtc_status);
        bottomVoltText = view.findViewById(R.id.battery_bottom_vol_check_status);
        upperVoltText = view.findViewById(R.id.battery_upper_vol_check_status);
        irText = view.findViewById(R.id.battery_ir_check_status);
        tempText = view.findViewById(R.id.battery_temp_check_status);
        progressBar = view.findViewById(R.id.arc_progress);
        // Storage access is requested here because the popup buttons later save a screenshot.
        StorageUtils.checkWriteStorage(getActivity());
        StorageUtils.requestReadStorage(getActivity());
    }

    /**
     * When the fragment is not attached, this returns an empty string instead of calling
     * getResources.
     */
    private String getLocalizedText(int resid) {
        String text = "";
        if (isAdded()) {
            text = getResources().getString(resid);
        }
        return text;
    }

    /**
     * The not-available text replaces the value only when the connection is initialized and the
     * text is empty. Otherwise the input is returned unchanged.
     */
    public String valueOrNotAvailable(String dtctext) {
        if (ObdConnection.initialized && dtctext.isEmpty()) {
            return getResources().getString(R.string.value_not_available);
        } else {
            return dtctext;
        }
    }

    /**
     * Bundle.getString returns null and getInt returns 0 for missing keys. A bundle from a
     * different source would therefore clear the texts and set their colors to 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {

            dtcText.setText(savedInstanceState.getString("batteryDTCStatus"));
            dtcText.setTextColor(savedInstanceState.getInt("batteryDTCStatusColor"));

            bottomVoltText.setText(savedInstanceState.getString("battHealthBottomVolCheck"));
            bottomVoltText.setTextColor(savedInstanceState.getInt("battHealthBottomVolCheckColor"));

            upperVoltText.setText(savedInstanceState.getString("battHealthUpperVolCheck"));
            upperVoltText.setTextColor(savedInstanceState.getInt("battHealthUpperVolCheckColor"));

            irText.setText(savedInstanceState.getString("battHealthIRCheck"));
            irText.setTextColor(savedInstanceState.getInt("battHealthIRCheckColor"));

            tempText.setText(savedInstanceState.getString("battHealthTempCheck"));
            tempText.setTextColor(savedInstanceState.getInt("battHealthTempCheckColor"));

            progress = savedInstanceState.getInt("m_nProgress");


            bottomVoltDone = savedInstanceState.getBoolean("bBottomVoltCompleted");
            upperVoltDone = savedInstanceState.getBoolean("bUpperVoltCompleted");
            fastTestsDone = savedInstanceState.getBoolean("bFastTestsCompleted");
            dtcDone = savedInstanceState.getBoolean("bDTCTestsCompleted");
            allTestsDone = savedInstanceState.getBoolean("bAllTestsCompleted");
            hasShared = savedInstanceState.getBoolean("hasSaved");
        }
    }

    /**
     * The application context is passed to SessionLogger, so it does not hold on to the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        voice = SessionLogger.getInstance(getActivity().getApplicationContext());

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.batteryhealth_check_steps, container, false);
        return view;
    }

    /**
     * The loop runs on the AsyncTask thread, refreshes the adapter, then posts one test pass to
     * the UI thread and sleeps. It ends when stopRequested or cancellation is seen.
     */
    private class PollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The adapter is a shared static, created here only if it is still missing.
                if (ObdConnection.adapter == null) {
                    ObdConnection.adapter = new VehicleDataReader();
                }
                // Read the DTC codes once before polling
                dtcCodes = BatteryReader.readBatteryInfo(obdConnection);

                upperVoltPending = bottomVoltPending = !dtcCodes.trim().isEmpty();
                dtcCodes = valueOrNotAvailable(dtcCodes);

                while (!stopRequested && !isCancelled()) {
                    try {
                        ObdConnection.adapter.refresh();
                        retryCount = 0;
                    } catch (IOException e) {
                        if (!stopRequested) {
                            // With failures at counts 0, 1, 2 and 3, the code reconnects and
                            // creates a new adapter each time. On a fifth consecutive failure the
                            // count is 4, so the loop stops.
                            if (retryCount > 3) {
                                stopRequested = true;
                                ToastUtils.showLong(getLocalizedText(R.string.value_not_available));
                                // continue returns to the loop condition, which now fails because
                                // stopRequested is set.
                                continue;
                            } else {
                                retryCount++;
                                ObdSocketConnector.connect(obdConnection);
                                ObdConnection.adapter = new VehicleDataReader();
                            }
                        }

                    }
                    // The tests touch views, so they run on the UI thread. mixedCell selects
                    // the full test, and otherwise the fast test runs.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ObdConnection.mixedCell)
                                runFullTestEstima();
                            else
                                runFastTest();
                        }
                    });
                    // At 300 ms per poll, the 13 steps take about four seconds, and step 4 arrives
                    // after roughly 1.2 seconds.
                    Thread.sleep(300);
                }
            } catch (InterruptedException e) {

                if (isCancelled()) {
                    return null;
                }
            } catch (Exception e) {
                Log.d("ERROR", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
        }
    }

    /**
     * Landscape popups take 3/4 of the width and 9/10 of the height. Portrait popups take 7/11 and
     * 12/17, so 1080 by 1920 gives 687 by 1355 pixels.
     */
    private void showResultPopup(String title, String text) {
        if (resultPopup != null) return;
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.alert_battery_health, (ViewGroup) getView().findViewById(R.id.popupLayout));
        int screenWidth = PopupUtils.getScreenSize(getActivity()).x;
        int screenHeight = PopupUtils.getScreenSize(getActivity()).y;
        if (screenWidth > screenHeight) {
            resultPopup = new PopupWindow(popupView, (screenWidth * 3 / 4), (screenHeight * 9 / 10), true);
        } else {
            resultPopup = new PopupWindow(popupView, (screenWidth * 7 / 11), (screenHeight * 12 / 17), true);
        }
        shareButton = popupView.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(shareListener);
        closeButton = popupView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(closeListener);
        resultPopup.setOutsideTouchable(true);
        resultPopup.setTouchable(true);
        // An empty ColorDrawable gives the window a background, which PopupWindow needs on older
        // platforms for outside touches to dismiss it.
        resultPopup.setBackgroundDrawable(new ColorDrawable());
        resultPopup.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        TextView headerView = popupView.findViewById(R.id.m_textStatistics);
        headerView.setTextColor(Color.BLACK);
        headerView.setText("\n" + getLocalizedText(R.string.account_title_text) + "\n\n" +
                title);
        headerView.setGravity(Gravity.CENTER);
        TextView valuesText = popupView.findViewById(R.id.m_textStatisticsValues);
        valuesText.setText(text);
    }


    /**
     * The host activity must be MainActivity, or the cast throws ClassCastException.
     */
    private void setupToolbar() {

        MainActivity activity = (MainActivity) getActivity();
        activity.setDrawerLocked(false);

        activity.setActionBarTitle(getLocalizedText(R.string.battery_report_text));
        activity.enableDrawerIndicator();
    }

    /**
     * This is the per-poll pass used when ObdConnection.mixedCell is set. Cells 1 to 6 are
     * compared with a resistance limit of 45 and the other cells with 35. Voltages are halved, and
     * first-group and rest averages are kept separately.
     */
    private void runFullTestEstima() {

        try {
            float total1 = 0;
            float total2 = 0;
            float avgFirst = 0;
            float avgRest = 0;
            float currentVal;
            List blockVoltages = ObdConnection.adapter.getPrimaryValues();
            List scaledVoltages = new ArrayList();
            List resistances = ObdConnection.adapter.getPagingValues();
            List responseExtra = ObdConnection.adapter.getExtraValues();
            Float packCurrent = ObdConnection.adapter.getPackCurrent();


            StringBuilder errors = new StringBuilder();
            for (int i = 0; i < ObdConnection.blockCount; i++) {
                currentVal = (float) blockVoltages.get(i);
                if (i < 6) {
                    total1 += currentVal;
                    if ((int) resistances.get(i) > 45)
                        errors.append(",#").append(i + 1);
                } else {
                    total2 += currentVal;
                    if ((int) resistances.get(i) > 35)
                        errors.append(",#").append(i + 1);
                }
                scaledVoltages.add(((float) blockVoltages.get(i)) / 2f);
            }
            // This is reached only when every block index was read, so an earlier restart counter
            // is cleared.
            restartCount = 0;
            // Dividing the raw sum of six cells by 12 equals the mean of their halved values.
            // Likewise, the division by 18 equals the halved mean when nine cells follow.
            avgFirst = total1 / 12f;
            avgRest = total2 / 18f;

            // The all-done branch is checked first. When only the fast tests are finished, the arc
            // drifts toward progressTarget instead.
            if (upperVoltDone && bottomVoltDone && fastTestsDone) {
                flashErrorTexts();
                statusText.setText(getLocalizedText(R.string.battery_analysing));
                statusText.setGravity(Gravity.CENTER);
                allTestsDone = true;
            } else if (fastTestsDone) {
                if (!spoken) {
                    voice.log( getLocalizedText(R.string.battery_test_message_text1));
                    spoken = true;
                }
                // Above the target, progress drops by 8 per poll. Otherwise it rises by 1, so 85
                // against 65 goes 77, 69, 61, 62 and then hovers near 65.
                if (progress > progressTarget)
                    progress -= 8;
                else
                    progress++;

                statusText.setText( getLocalizedText(R.string.battery_test_message_text1));
                YoYo.with(Techniques.Flash)
                        .duration(2000)
                        .repeat(1)
                        .playOn(statusText);
            }
            // allTestsDone may also have been set by the low temperature step. In either case this
            // branch stops polling and returns before the step and voltage updates.
            if (allTestsDone) {
                pollTask.cancel(true);
                stopRequested = true;
                if (!resultSpoken) {
                    // The verdict is OK only if all five texts contain okPrefix. Any red or yellow
                    // result built with warnPrefix or dtcPrefix yields the failed message.
                    if (dtcText.getText().toString().contains(okPrefix) && irText.getText().toString().contains(okPrefix) &&
                            tempText.getText().toString().contains(okPrefix) && upperVoltText.getText().toString().contains(okPrefix) && bottomVoltText.getText().toString().contains(okPrefix)) {
                        voice.log(getLocalizedText(R.string.battery_test_status_ok));
                    } else {
                        voice.log(getLocalizedText(R.string.battery_test_status_failed));
                    }
                    resultSpoken = true;
                }
                progress = 100;
                progressBar.setCurrentValues(progress);

                StringBuilder report = new StringBuilder(getLocalizedText(R.string.battery_report_text) + "\n\n"
                + getLocalizedText(R.string.ecu_report_time) + " " + DateFormatter.formatTime(Calendar.getInstance().getTimeInMillis(), "MM/dd/yyyy hh:mm:ss") + "\n\n" +
                getLocalizedText(R.string.ecu_vin) + " " + ((obdConnection.getVin().isEmpty()) ? getLocalizedText(R.string.vin_not_available) : obdConnection.getVin()) + "\n");
                // replaceAll reads each prefix as a regular expression. Characters such as '.' or
                // '(' in the localized strings act as pattern syntax when the prefixes are
                // removed.
                StringBuilder reportText = new StringBuilder("-" + dtcText.getText().toString().replaceAll(okPrefix,"").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                        "-" + irText.getText().toString().replaceAll(okPrefix,"").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                        "-" + tempText.getText().toString().replaceAll(okPrefix,"").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                        "-" + upperVoltText.getText().toString().replaceAll(okPrefix,"").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                        "-" + bottomVoltText.getText().toString().replaceAll(okPrefix,"").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n");


                if (!hasShared) {
                    if (isAdded())
                        showResultPopup(report.toString(), reportText.toString());
                }


                return;
            }
            // Steps 1 to 13 set progress to step times 5 while it is at most 60. Step 12 gives 60
            // and step 13 gives 65, which matches the starting progressTarget.
            if (stepCounter < 13) {
                stepCounter++;
                updateStepStatus(errors.toString(), responseExtra, stepCounter);
                if (!fastTestsDone && !upperVoltDone && !bottomVoltDone) {
                    if (progress <= 60)
                        progress = stepCounter * 5;
                }
            } else {
                // After step 13, the next poll resets the counter and marks the fast tests done.
                // Later polls step again, so steps 8 and 12 re-evaluate, while step 4 is guarded
                // by dtcDone.
                stepCounter = 0;
                fastTestsDone = true;
            }
            // Both voltage checks run on every poll, even during the steps. Each one is skipped
            // internally until its current gate, running flag or pending flag lets it in.
            updateUpperVoltageSimple(avgFirst, avgRest, scaledVoltages, packCurrent);
            updateBottomVoltageSimple(avgFirst, avgRest, scaledVoltages, packCurrent);
            progressBar.setCurrentValues(progress);

        } catch (IndexOutOfBoundsException e) {
            stopRequested = true;
            if (pollTask != null)
                pollTask.cancel(true);
            if (restartCount < 3) {
                restartCount++;
                pollTask = new PollTask();
                stopRequested = false;
                pollTask.execute();
            } else {
                ToastUtils.showLong("Error reading data: "+e.getMessage());
            }
        } catch (Exception e) {
            ToastUtils.showLong("Error running FullTest_Estima: "+e.getMessage());
            Log.d("ERROR", e.getMessage());
        }
    }
    /**
     * This is the per-poll pass used when mixedCell is false. The connection flags choose the
     * voltage gates, the tolerance, the resistance limit and the divisor applied to each block
     * voltage.
     */
    private void runFastTest() {

        try {
            float total = 0.0f;
            float averageV = 0.0f;
            int maxResistance;
            float currentVal;
            List blockVoltages = ObdConnection.adapter.getPrimaryValues();
            List scaledVoltages = new ArrayList();
            List resistances = ObdConnection.adapter.getPagingValues();
            List responseExtra = ObdConnection.adapter.getExtraValues();
            Float packCurrent = ObdConnection.adapter.getPackCurrent();
            Float chargeLimit = ObdConnection.adapter.getMaxChargePower();
            // The magnitude is used so that a negative charge limit selects the same upperLimit
            // band as its positive value.
            float absChargeLimit = (chargeLimit >= 0) ? chargeLimit : -1 * chargeLimit;

            StringBuilder errors = new StringBuilder();
            // Upper voltage limit depends on the absolute charge limit
            // The upper gate tightens as the absolute charge limit grows. At 18 the limit
            // becomes -60. At 30 or more, upperLimit keeps whatever value it last had.
            if (absChargeLimit < 11.5) {
                upperLimit = -20;
            } else if (absChargeLimit < 15.5) {
                upperLimit = -40;
            } else if (absChargeLimit < 20.5) {
                upperLimit = -60;
            } else if (absChargeLimit < 25.5) {
                upperLimit = -70;
            } else if (absChargeLimit < 30) {
                upperLimit = -80;
            }

            // The connection flags are tested in this order, so dtcRead wins over ecuFound, and
            // ecuFound wins over isGen4_5 or headerSet. Each branch fixes the tolerance and the
            // resistance beyond which a cell is flagged. Some branches also fix the voltage
            // gates.
            if (ObdConnection.dtcRead) {
                voltTolerance = 0.06f;
                upperLimit = -100;
                bottomLimit = 100;
                maxResistance = 12;
            } else if (ObdConnection.ecuFound) {
                voltTolerance = 0.06f;
                maxResistance = 14;
            } else if (ObdConnection.isGen4_5 || ObdConnection.headerSet) {
                voltTolerance = 0.06f;
                upperLimit = -100;
                bottomLimit = ObdConnection.headerSet ? 80 : 100;
                maxResistance = 2;
            } else {
                // Only the fallback branch with blockCount 15 widens the tolerance. Other
                // fallback cases keep the value left by an earlier poll.
                if (ObdConnection.blockCount == 15) {
                    voltTolerance = 0.33f;
                }
                maxResistance = 35;
            }

            for (int i = 0; i < ObdConnection.blockCount; i++) {
                currentVal = (float) blockVoltages.get(i);
                // The divisor for each value is cellWidths[i] * 2 when cellWidths[0] is
                // positive. Otherwise it is 7 for ecuFound or dtcRead, 1 for isGen4_5 or
                // headerSet, and 2 in the remaining cases. A reading of 25.2 with divisor 7 gives
                // 3.6.
                scaledVoltages.add(currentVal / ((ObdConnection.cellWidths[0] > 0 ? ObdConnection.cellWidths[i] * 2 : ((ObdConnection.ecuFound || ObdConnection.dtcRead) ? 7  : (ObdConnection.isGen4_5 || ObdConnection.headerSet)? 1f :  2f))));
                // The resistance limit comes from the branch above, for example 12 under dtcRead
                // or 35 in the fallback.
                if ((int) resistances.get(i) > maxResistance)
                    errors.append(",#").append(i + 1);
                total += currentVal;
            }
            restartCount = 0;

            // averageV is the unscaled total divided by bladeCount, so readings summing 36.0 with
            // bladeCount 10 give 3.6. The division is in float, so a bladeCount of 0 yields
            // Infinity or NaN instead of throwing.
            averageV = total / ObdConnection.bladeCount;

            if (upperVoltDone && bottomVoltDone && fastTestsDone) {
                flashErrorTexts();
                statusText.setText(getLocalizedText(R.string.battery_analysing));
                statusText.setGravity(Gravity.CENTER);
                allTestsDone = true;
            } else if (fastTestsDone) {

                if (!spoken) {
                    voice.log(getLocalizedText(R.string.battery_test_message_text1));
                    spoken = true;
                }
                if (progress > progressTarget)
                    progress -= 8;
                else
                    progress++;

                statusText.setText(getLocalizedText(R.string.battery_test_message_text1));
                YoYo.with(Techniques.Flash)
                        .duration(2000)
                        .repeat(1)
                        .playOn(statusText);
            }
            if (allTestsDone) {
                pollTask.cancel(true);
                stopRequested = true;

                if (!resultSpoken) {
                    if (dtcText.getText().toString().contains(okPrefix) && irText.getText().toString().contains(okPrefix) &&
                            tempText.getText().toString().contains(okPrefix) && upperVoltText.getText().toString().contains(okPrefix) && bottomVoltText.getText().toString().contains(okPrefix)) {
                        voice.log(getLocalizedText(R.string.battery_test_status_ok));
                    } else {
                        voice.log( getLocalizedText(R.string.battery_test_status_failed));
                    }
                    resultSpoken = true;
                }
                progress = 100;
                progressBar.setCurrentValues(progress);
                // In the fast test the report popup is built only outside demo mode. In demo the
                // run ends at 100 with no popup.
                if (!obdConnection.isDemo()) {
                    // This report uses the device's locale date format rather than the fixed
                    // pattern in runFullTestEstima.
                    StringBuilder report = new StringBuilder(getLocalizedText(R.string.battery_report_text) + "\n\n"
                            + getLocalizedText(R.string.ecu_report_time) + " " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date()) + "\n\n" +
                            getLocalizedText(R.string.ecu_vin) + " " + ((obdConnection.getVin().isEmpty()) ? getLocalizedText(R.string.vin_not_available) : obdConnection.getVin()) + "\n");
                    StringBuilder reportText = new StringBuilder("-" + dtcText.getText().toString().replaceAll(okPrefix, "").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                            "-" + irText.getText().toString().replaceAll(okPrefix, "").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                            "-" + tempText.getText().toString().replaceAll(okPrefix, "").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                            "-" + upperVoltText.getText().toString().replaceAll(okPrefix, "").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n" +
                            "-" + bottomVoltText.getText().toString().replaceAll(okPrefix, "").replaceAll(dtcPrefix,"").replaceAll(warnPrefix,"") + "\n");

                    if (!hasShared) {
                        if (isAdded())
                            showResultPopup(report.toString(), reportText.toString());
                    }
                }

                return;
            }
            // The stepping and progress rules match runFullTestEstima.
            if (stepCounter < 13) {
                stepCounter++;
                updateStepStatus(errors.toString(), responseExtra, stepCounter);
                if (!fastTestsDone && !upperVoltDone && !bottomVoltDone) {
                    if (progress <= 60)
                        progress = stepCounter * 5;
                }
            } else {
                stepCounter = 0;
                fastTestsDone = true;
            }
            // averageV serves as both the upper and the bottom reference. The tolerance and gates
            // set earlier in this pass take effect here.
            updateUpperVoltage(averageV, scaledVoltages, packCurrent);
            updateBottomVoltage(averageV, scaledVoltages, packCurrent);
            progressBar.setCurrentValues(progress);

        } catch (IndexOutOfBoundsException e) {
            stopRequested = true;
            if (pollTask != null)
            pollTask.cancel(true);
            if (restartCount < 3) {
                restartCount++;
                pollTask = new PollTask();
                stopRequested = false;
                pollTask.execute();
            }else{
                ToastUtils.showLong("Error reading data, error: "+e.getMessage());
            }
        } catch (Exception e) {
            ToastUtils.showLong("Error reading data, error: "+e.getMessage());
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * This mirrors updateBottomVoltageSimple with the signs reversed. It enters once the current
     * falls below upperLimit, and flags cells above avgFirst plus 0.33 or avgRest plus 0.25. For
     * example, avgFirst 3.90 flags first-group cells above 4.23.
     */
    private void updateUpperVoltageSimple(float avgFirst, float avgRest, List values, float packCurrent) {
        if (!upperVoltDone && (packCurrent < upperLimit || upperVoltRunning || upperVoltPending)) {
            double criticalValueA = avgFirst + 0.33f;
            double criticalValueB = avgRest + 0.25f;
            StringBuilder errors = new StringBuilder();

            for (int i = 0; i < ObdConnection.blockCount; i++) {
                if (i < 6) {
                    if ((float) values.get(i) > criticalValueA)
                        errors.append(",#").append(i + 1);

                } else {
                    if ((float) values.get(i) > criticalValueB)
                        errors.append(",#").append(i + 1);
                }
            }

            // A clean pass in pending mode only clears the flag and does not finish the check.
            if (upperVoltPending) {
                if (errors.toString().isEmpty()) {
                    upperVoltPending = false;
                    return;
                }
                upperVoltText.setTextColor(Color.YELLOW);
                upperVoltText.setText(getLocalizedText(R.string.battery_test_upper_voltage_fail) + errors.substring(1, errors.length()));
            } else {
                upperVoltRunning = true;

                if (errors.toString().isEmpty()) {
                    // A clean pass while the current is still -20 or lower returns with
                    // upperVoltRunning set, so the check repeats until the current rises above
                    // -20.
                    if (packCurrent > -20) {
                        upperVoltText.setTextColor(Color.CYAN);
                        upperVoltText.setText(okPrefix + getLocalizedText(R.string.battery_test_upper_voltage_ok));
                    } else {
                        return;
                    }

                } else {
                    upperVoltText.setTextColor(Color.RED);
                    upperVoltText.setText(warnPrefix + getLocalizedText(R.string.battery_test_upper_voltage_warning) + errors.substring(1, errors.length()));
                }
            }

            upperVoltDone = true;
            upperVoltRunning = false;
            // The progress bump follows the same rule as in the bottom checks.
            if (progressTarget > progress) {
                progressTarget += 20;
                progress = progressTarget;
            } else {
                progress += 20;
            }
        }

    }

    /**
     * This is the mirror of updateBottomVoltage. It is gated by the current falling below
     * upperLimit. A clean pass only finishes once the current is above -20, and it otherwise
     * repeats on later polls.
     */
    private void updateUpperVoltage(float avgVal, List response, float packCurrent) {
        if (!upperVoltDone && (packCurrent < upperLimit || upperVoltRunning || upperVoltPending)) {

            // With avgVal 3.70 and tolerance 0.06, cells above 3.76 are flagged red. Readings of
            // 3.60, 3.70 and 3.74 pass this test, but 3.74 minus 3.60 is 0.14, which exceeds 0.12,
            // so the spread pass flags #3 in yellow.
            double criticalValue = avgVal + voltTolerance;
            // A start of 30 means readings of 30 or more never lower the minimum.
            float minValue = 30;
            StringBuilder errors = new StringBuilder();
            StringBuilder errors2 = new StringBuilder();

            for (int i = 0; i < ObdConnection.blockCount; i++) {
                if ((float) response.get(i) < minValue) {
                    minValue = (float) response.get(i);
                }
                if ((float) response.get(i) > criticalValue) {
                    errors.append(",#").append(i + 1);
                }
            }
            for (int i = 0; i < ObdConnection.blockCount; i++) {
                if (((float) response.get(i) - minValue) > (voltTolerance * 2)) {
                    errors2.append(",#").append(i + 1);
                }
            }

            // Pending mode ignores the spread list, as in the bottom check.
            if (upperVoltPending) {
                if (errors.toString().isEmpty()) {
                    upperVoltPending = false;
                    return;
                }
                upperVoltText.setTextColor(Color.YELLOW);
                upperVoltText.setText(getLocalizedText(R.string.battery_test_upper_voltage_fail) + errors.substring(1, errors.length()));
            } else {
                upperVoltRunning = true;
                if (errors.toString().isEmpty()) {
                    if (errors2.toString().isEmpty()) {
                        if (packCurrent > -20) {
                            upperVoltText.setTextColor(Color.CYAN);
                            upperVoltText.setText(okPrefix + getLocalizedText(R.string.battery_test_upper_voltage_ok));
                        } else {
                            return;
                        }

                    } else {
                        upperVoltText.setTextColor(Color.YELLOW);
                        upperVoltText.setText(warnPrefix + getLocalizedText(R.string.battery_test_upper_voltage_fail) + errors2.substring(1, errors2.length()));
                    }
                } else {
                    upperVoltText.setTextColor(Color.RED);
                    upperVoltText.setText(warnPrefix + getLocalizedText(R.string.battery_test_upper_voltage_warning) + errors.substring(1, errors.length()));
                }
            }

            upperVoltDone = true;
            upperVoltRunning = false;

            if (progressTarget > progress) {
                progressTarget += 20;
                progress = progressTarget;
            } else {
                progress += 20;
            }
        }
    }

    /**
     * Only texts whose color is exactly Color.RED flash, so yellow warnings stay still. It is
     * called on the poll that sets allTestsDone through the all-done branch.
     */
    private void flashErrorTexts() {
        if (dtcText.getCurrentTextColor() == Color.RED) {
            YoYo.with(Techniques.Flash)
                    .duration(2000)
                    .repeat(1)
                    .playOn(dtcText);
        }
        if (tempText.getCurrentTextColor() == Color.RED) {
            YoYo.with(Techniques.Flash)
                    .duration(2000)
                    .repeat(1)
                    .playOn(tempText);
        }
        if (irText.getCurrentTextColor() == Color.RED) {
            YoYo.with(Techniques.Flash)
                    .duration(2000)
                    .repeat(1)
                    .playOn(irText);
        }
        if (bottomVoltText.getCurrentTextColor() == Color.RED) {
            YoYo.with(Techniques.Flash)
                    .duration(2000)
                    .repeat(1)
                    .playOn(bottomVoltText);
        }
        if (upperVoltText.getCurrentTextColor() == Color.RED) {
            YoYo.with(Techniques.Flash)
                    .duration(2000)
                    .repeat(1)
                    .playOn(upperVoltText);
        }
    }

    /**
     * Only steps 4, 8 and 12 act. errors is the comma-led resistance list from the calling pass,
     * and response supplies the temperature readings at indices 0 to 2.
     */
    private void updateStepStatus(String errors, List response, int stepCounter) {
        switch (stepCounter) {
            case 4:
                if (!dtcDone) {
                    // Empty DTC text gives the OK result. Any other text, including the
                    // not-available message, is shown in red after dtcPrefix.
                    if (dtcCodes.isEmpty()) {
                        dtcText.setTextColor(Color.CYAN);
                        dtcText.setText(okPrefix+ getLocalizedText(R.string.battery_test_dtc_ok_text));
                    } else {
                        dtcText.setTextColor(Color.RED);
                        dtcText.setText(dtcPrefix+ getLocalizedText(R.string.battery_test_dtc_failed_text) + " " + dtcCodes);
                    }
                    dtcDone = true;
                }
                break;
            case 8:
                // This result is rewritten each time step 8 comes round, so it always reflects the
                // latest resistance pass.
                if (errors.isEmpty()) {
                    irText.setTextColor(Color.CYAN);
                    irText.setText(okPrefix + getLocalizedText(R.string.battery_test_ir_ok_text));
                } else {
                    irText.setTextColor(Color.RED);
                    irText.setText(warnPrefix + getLocalizedText(R.string.battery_test_ir_failed_text) + " " + errors.substring(1, errors.length()));

                }
                break;
            case 12:
                // Check battery temperature
                int maxTemp;
                int highTemp;
                int lowTemp;
                // isUnitMetric selects one of two threshold sets: 52, 43 and 25, or 125, 110 and
                // 77.
                if (obdConnection.isUnitMetric()) {
                    maxTemp = 52;
                    highTemp = 43;
                    lowTemp = 25;
                } else {
                    maxTemp = 125;
                    highTemp = 110;
                    lowTemp = 77;
                }
                // The bands are tested from hottest to coldest, and any one of the three readings
                // decides. With metric readings of 30, 44 and 28, the 44 meets 43 and gives a
                // yellow high result.
                if ((float) response.get(0) >= maxTemp || (float) response.get(1) >= maxTemp || (float) response.get(2) >= maxTemp) {
                    tempText.setTextColor(Color.RED);
                    tempText.setText(warnPrefix + getLocalizedText(R.string.battery_test_temp_max));
                } else if ((float) response.get(0) >= highTemp || (float) response.get(1) >= highTemp || (float) response.get(2) >= highTemp) {
                    tempText.setTextColor(Color.YELLOW);
                    tempText.setText(warnPrefix + getLocalizedText(R.string.battery_test_temp_high));
                } else if ((float) response.get(0) < lowTemp || (float) response.get(1) < lowTemp || (float) response.get(2) < lowTemp) {
                    tempText.setTextColor(Color.YELLOW);
                    tempText.setText(warnPrefix + getLocalizedText(R.string.battery_test_temp_low));
                    // A low reading such as 24 sets allTestsDone, so the next poll ends the run,
                    // even if the voltage checks have not finished.
                    allTestsDone = true;
                    break;
                } else {
                    tempText.setTextColor(Color.CYAN);
                    tempText.setText(okPrefix + getLocalizedText(R.string.battery_test_temp_OK));
                }
                break;
            default:
        }
    }
}
