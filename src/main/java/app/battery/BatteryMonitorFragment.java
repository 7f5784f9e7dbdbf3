/*
 * Polls battery readings on a background AsyncTask, draws each batch on the UI thread into text
 * groups and three bar charts, and can append each batch as a CSV row to a file in the app's
 * external files directory. onStart runs initState, which sets the limits, axis labels, unit label
 * and recording state, and then starts SensorPollTask. The task's loop refreshes
 * ObdConnection.adapter, posts uiUpdater to the UI thread and blocks until refreshReadings and the
 * fan step have run, then sleeps so each cycle lasts about pollIntervalMs. Both threads share
 * recording, dataError, csvStream, csvBuilder, the per-block maxValues and minValues, and
 * pollDelayMs. onStop stops the logger, closes the CSV and cancels the task only when
 * connectedFlag is set.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import com.talnevan.widgets.BatteryTextViewGroup;

import app.ecu.VehicleDataReader;
import app.voice.SessionLogger;
import app.obd.probe.ObdConnection;
import app.obd.probe.ObdSocketConnector;
import app.battery2.FanController;
import app.battery2.NumberFormatUtils;
import app.battery2.PopupUtils;
import app.battery2.StorageUtils;
import app.battery2.TempColors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryMonitorFragment extends Fragment {
    /**
     * The task whose loop is running. onStart replaces it, and so do the restarts in
     * refreshReadings.
     */
    private SensorPollTask pollTask;
    /**
     * True while each poll appends a CSV row. toggleRecording flips it, onSaveInstanceState saves
     * it and onActivityCreated restores it before initState reads it.
     */
    private boolean recording = false;
    /**
     * The background loop runs only while this is false. Retry exhaustion, an index error in
     * refreshReadings (briefly) and onStop (copying connectedFlag) set it.
     */
    private boolean dataError = false;
    /**
     * Holds the pending header and rows. flushCsv empties it only after a successful write to
     * csvStream.
     */
    StringBuilder csvBuilder = new StringBuilder();
    /**
     * Opened in append mode by toggleRecording when recording starts.
     */
    FileOutputStream csvStream = null;
    /**
     * Default only; initState replaces it with the text_color resource.
     */
    int textColor = Color.BLACK;
    /**
     * Counts the poll loop's reconnect attempts. Each successful refresh resets it to 0.
     */
    int retryCount = 0;
    /**
     * Counts the restarts in refreshReadings. Each complete refreshReadings resets it to 0.
     */
    int restartCount = 0;
    /**
     * Target length of one poll cycle in ms; the loop sleeps for whatever the refresh did not use.
     */
    int pollIntervalMs = 800;
    /**
     * Mean of the first three temperature readings, set each refresh and handed to FanController.
     */
    Float averageTemperature = 0f;
    int okColor;
    int accentColor;
    /**
     * The voltage limits apply to socValues.get(0), irLimit to socValues.get(1); initState picks
     * all three.
     */
    int upperVoltageLimit;
    int lowerVoltageLimit;
    int irLimit;
    /**
     * Starting delta limits for the avgDelta check. initState and the keep-alive branch of
     * refreshReadings overwrite them, and nothing restores these values.
     */
    float upperDeltaLimit = 9f;
    float lowerDeltaLimit = 7.2f;

    /**
     * Per-block highest and lowest voltage seen. Nothing in this class clears them, so they span
     * every poll since the fragment was created, and their difference is the cumulative delta
     * chart.
     */
    ArrayList maxValues = new ArrayList();
    ArrayList minValues = new ArrayList();
    /**
     * Filled by initState with "#1".."#n" and blanks, one per block, for the chart x axes.
     */
    ArrayList voltageLabels = new ArrayList();
    ArrayList emptyLabels = new ArrayList();

    /**
     * Written by the background loop each cycle and read by refreshReadings to size the chart
     * animation; 500 ms until the first cycle ends.
     */
    int pollDelayMs = 500;

    /**
     * Removes the CSV before a new recording. File.delete reports a missing file by returning
     * false, not by throwing, and the result is ignored.
     */
    private void deleteCsvLog() {
        try {
            String csvFileName = "BatteryMonitorLog.csv";
            // getActivity() is null once the fragment is detached; the NullPointerException that
            // follows is a RuntimeException and lands in the catch below.
            String csvFolder = getActivity().getApplicationContext().getExternalFilesDir("") + File.separator + csvFileName;


            File file = new File(csvFolder);
            file.delete();

        } catch (RuntimeException e) {
            Log.e("Exception", "CSV delete failed: " + e.getMessage());
            ToastUtils.showLong("Error reset CSV file: " + e.getMessage());
        }
    }

    private void shareCsv() {
        try {
            String csvFileName = "BatteryMonitorLog.csv";
            String csvFolder = getActivity().getApplicationContext().getExternalFilesDir("") + File.separator + csvFileName;

            File file = new File(csvFolder);
            // The authority must equal the FileProvider declared for this package, or
            // getUriForFile throws and the catch shows a toast.
            String providerAuthority = getActivity().getApplicationContext().getPackageName() + ".fileprovider";
            Uri csvUri = FileProvider.getUriForFile(getContext(), providerAuthority, file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // getStringIfAdded gives empty strings when detached, so the subject can shrink to
            // just the timestamp.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getStringIfAdded(R.string.app_title) + " " + getStringIfAdded(R.string.dr_battery) + " " + currentTimestamp());
            shareIntent.putExtra(Intent.EXTRA_STREAM, csvUri);

            startActivity(Intent.createChooser(shareIntent, "Share battery record"));
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.getMessage());
            ToastUtils.showLong("Error writing file: " + e.getMessage());
        }
    }


    /**
     * Created on the first refresh and afterwards only given new entries, so styling set on them
     * persists across polls.
     */
    BarDataSet voltageDataSet;
    BarDataSet deltaVoltageDataSet;
    BarData voltageChartData;

    BarData deltaChartData;

    BarDataSet irDataSet;
    BarData irChartData;
    /**
     * Entries drawn last time. onStart sets it to an empty list, which tells refreshReadings to
     * run the one-time axis and description setup.
     */
    List chartValues;

    /**
     * Runs on the UI thread once per poll. Every list is indexed up to
     * ObdConnection.blockCount. A shorter list throws IndexOutOfBoundsException, which
     * cancels and restarts the poll task up to three times.
     */
    private void refreshReadings() {
        // Runs while the background thread waits on uiUpdater, so the adapter is not refreshed
        // while these lists are read.
        try {

            List voltages = ObdConnection.adapter.getPrimaryValues();
            List irs = ObdConnection.adapter.getPagingValues();
            List temperatures = ObdConnection.adapter.getExtraValues();
            List socValues = ObdConnection.adapter.getSocAndDeltaSoc();
            Float packCurrent = ObdConnection.adapter.getPackCurrent();
            Float chargeLimit = ObdConnection.adapter.getMaxChargePower();
            Float dischargeLimit = ObdConnection.adapter.getMaxDischargePower();
            Float auxVoltage = ObdConnection.adapter.getAuxVoltage();
            Float vehicleSpeed = ObdConnection.adapter.getVehicleSpeed();


            ArrayList voltageEntries = new ArrayList();
            ArrayList deltaEntries = new ArrayList();
            ArrayList irEntries = new ArrayList();

            // Every color array has blockCount slots, and the min, max and delta indices below
            // index into them.
            int steps = ObdConnection.blockCount;

            int[] voltageColors = new int[steps];
            int[] deltaColors = new int[steps];
            int[] irColors = new int[steps];

            // Min starts at 40, so a reading only becomes the minimum below 40. If every reading
            // is 40 or more, minVoltage stays 40 and minVoltageIndex stays 0.
            float maxVoltage = 0f;
            float minVoltage = 40f;
            // sum of the raw readings
            float sumVoltage = 0f;
            // sum of the corrected readings, used for the average
            float correctedSum = 0f;
            float maxDelta = 0f;
            int maxVoltageIndex = 0;
            int minVoltageIndex = 0;
            int maxDeltaIndex = 0;

            //update view
            if (ObdConnection.mixedCell) {
                // Mixed layout: the first six blocks use their own color scales and do not take
                // part in min and max.
                int cellVoltageIndex = 0;
                while (cellVoltageIndex < ObdConnection.blockCount) {
                    float voltage = (float) voltages.get(cellVoltageIndex);
                    int ir = (int) irs.get(cellVoltageIndex);

                    // the first six values are colored apart and left out of min/max
                    if (cellVoltageIndex < 6) {
                        voltageColors[cellVoltageIndex] = TempColors.colorForWide(voltage);
                        irColors[cellVoltageIndex] = TempColors.colorForTemp50(ir);
                    } else {
                        if (voltage < minVoltage) {
                            minVoltage = voltage;
                            minVoltageIndex = cellVoltageIndex;
                        }
                        if (voltage > maxVoltage) {
                            maxVoltage = voltage;
                            maxVoltageIndex = cellVoltageIndex;
                        }
                        voltageColors[cellVoltageIndex] = TempColors.colorForGen1(voltage);
                        irColors[cellVoltageIndex] = TempColors.colorForTemp38(ir);
                    }

                    voltageEntries.add(new BarEntry(cellVoltageIndex, voltage));

                    irEntries.add(new BarEntry(cellVoltageIndex, ir));


                    // On the first poll the lists grow by one slot per block (adding at index ==
                    // size appends). After that each slot keeps its running extreme.
                    if (maxValues.size() < voltages.size()) {
                        maxValues.add(cellVoltageIndex, voltage);
                        minValues.add(cellVoltageIndex, voltage);

                    } else {

                        if (voltage > (float) maxValues.get(cellVoltageIndex)) {
                            maxValues.set(cellVoltageIndex, voltage);
                        }


                        if (voltage < (float) minValues.get(cellVoltageIndex)) {
                            minValues.set(cellVoltageIndex, voltage);
                        }
                    }

                    deltaColors[cellVoltageIndex] = Color.GREEN;

                    // Cumulative spread of this block. For example, readings 3.61, then 3.58, then
                    // 3.65 leave max 3.65 and min 3.58, so the bar is 0.07.
                    float delta = ((float) maxValues.get(cellVoltageIndex)) - ((float) minValues.get(cellVoltageIndex));
                    deltaEntries.add(new BarEntry(cellVoltageIndex, delta));
                    if (delta > maxDelta) {
                        maxDelta = delta;
                        maxDeltaIndex = cellVoltageIndex;
                    }

                    // The first six blocks count at 3/4 (6:8), the scale of the blocks the
                    // min and max come from.
                    correctedSum = correctedSum + (cellVoltageIndex < 6 ? voltage * 3f / 4f : voltage);
                    sumVoltage = sumVoltage + voltage;
                    cellVoltageIndex++;
                }

            } else {

                // Uniform layout: every block takes part in min and max, after an optional
                // division by its width.
                int cellVoltageIndex = 0;
                while (cellVoltageIndex < ObdConnection.blockCount) {
                    float rawVoltage = (float) voltages.get(cellVoltageIndex);
                    int ir = (int) irs.get(cellVoltageIndex);

                    float voltage = rawVoltage;
                    int[] cellWidths = ObdConnection.cellWidths;
                    // The correction applies only when the first entry is positive. Each cell is
                    // then divided by its own entry, so cellWidths needs at least
                    // blockCount entries. A zero at a later index yields Infinity or NaN, not
                    // an exception.
                    if (cellWidths[0] > 0) {
                        // Writing the corrected value back into the adapter's list means the CSV
                        // row below records the corrected voltage. For example, raw 14.4 over a
                        // width of 4 stores 3.6.
                        voltage = rawVoltage / cellWidths[cellVoltageIndex];
                        voltages.set(cellVoltageIndex, voltage);
                    }

                    if (voltage < minVoltage) {
                        minVoltage = voltage;
                        minVoltageIndex = cellVoltageIndex;
                    }
                    if (voltage > maxVoltage) {
                        maxVoltage = voltage;
                        maxVoltageIndex = cellVoltageIndex;
                    }
                    // Add color for battery voltage
                    float colorVoltage = voltage;
                    // Only the color input is scaled by 0.75; the plotted bar and the min and max
                    // keep the unscaled voltage.
                    if (ObdConnection.vinChecked) {
                        colorVoltage = voltage * 0.75f;
                    }
                    voltageColors[cellVoltageIndex] = TempColors.colorForMode(colorVoltage, ObdConnection.isGen4_5, ObdConnection.ecuFound, ObdConnection.dtcRead | ObdConnection.headerSet, settings.isKeepAlive());


                    if (ObdConnection.blockCount == 15 && !ObdConnection.isGen4) {
                        irColors[cellVoltageIndex] = TempColors.colorForTemp50(ir);
                    } else {
                        irColors[cellVoltageIndex] = TempColors.colorForState(ir, ObdConnection.isGen4_5, ObdConnection.ecuFound, ObdConnection.dtcRead | ObdConnection.headerSet);
                    }

                    voltageEntries.add(new BarEntry(cellVoltageIndex, voltage));
                    irEntries.add(new BarEntry(cellVoltageIndex, ir));


                    if (maxValues.size() < voltages.size()) {
                        maxValues.add(cellVoltageIndex, voltage);
                        minValues.add(cellVoltageIndex, voltage);

                    } else {

                        if (voltage > (float) maxValues.get(cellVoltageIndex)) {
                            maxValues.set(cellVoltageIndex, voltage);
                        }


                        if (voltage < (float) minValues.get(cellVoltageIndex)) {
                            minValues.set(cellVoltageIndex, voltage);
                        }
                    }

                    deltaColors[cellVoltageIndex] = Color.GREEN;

                    float delta = ((float) maxValues.get(cellVoltageIndex)) - ((float) minValues.get(cellVoltageIndex));
                    deltaEntries.add(new BarEntry(cellVoltageIndex, delta));
                    if (delta > maxDelta) {
                        maxDelta = delta;
                        maxDeltaIndex = cellVoltageIndex;
                    }

                    // correctedSum uses the divided value and feeds the average, while sumVoltage
                    // keeps the raw value and feeds the sum and avgDelta texts.
                    correctedSum = correctedSum + voltage;
                    sumVoltage = sumVoltage + rawVoltage;
                    cellVoltageIndex++;
                }
            }

            // Min and max are recolored only if their color function returned plain green, so
            // warning colors stay. With blockCount 0 the arrays are empty, this index throws
            // ArrayIndexOutOfBoundsException, and the restart path below runs.
            if (voltageColors[minVoltageIndex] == Color.GREEN) {
                voltageColors[minVoltageIndex] = okColor;
            }
            if (voltageColors[maxVoltageIndex] == Color.GREEN) {
                voltageColors[maxVoltageIndex] = accentColor;
            }
            // Only the block with the largest cumulative spread gets the accent color; all other
            // delta bars stay green.
            deltaColors[maxDeltaIndex] = accentColor;

            // Float division, so a zero blockCount gives NaN here instead of an exception.
            float avgVoltage = correctedSum / ObdConnection.blockCount;
            float deltaPos = maxVoltage - avgVoltage;
            float deltaNeg = avgVoltage - minVoltage;

            // Larger of the two spreads around the average. For example, max 3.70, min 3.55 and
            // average 3.60 give 0.10 above and 0.05 below, so deltaSOC is 0.10.
            float deltaSOC = deltaNeg > deltaPos ? deltaNeg : deltaPos;


            // Math.abs unboxes the Float, so a null reading throws NullPointerException and ends
            // this refresh in the general catch.
            float absChargeLimit = Math.abs(chargeLimit);

            float absDischargeLimit = Math.abs(dischargeLimit);


            // currentView shows the charge limit, chargeLimitView the discharge limit and
            // dischargeLimitView the aux voltage, each rounded to one place.
            currentView.getValueTextView()
                    .setText(String.valueOf(NumberFormatUtils.roundToScale(absChargeLimit, 1)));
            chargeLimitView.getValueTextView()
                    .setText(String.valueOf(NumberFormatUtils.roundToScale(absDischargeLimit, 1)));
            dischargeLimitView.getValueTextView()
                    .setText(String.valueOf(NumberFormatUtils.roundToScale(auxVoltage, 1)));

            // Needs at least three temperature entries; fewer throw IndexOutOfBoundsException and
            // take the restart path.
            averageTemperature = (((float) temperatures.get(0) + ((float) temperatures.get(1)) + ((float) temperatures.get(2))) / 3);
            // Each temperature above 120 turns red, whichever unit is set.
            if ((float) temperatures.get(0) > 120) {
                temp1View.getValueTextView()
                        .setTextColor(Color.RED);
            } else {
                temp1View.getValueTextView()
                        .setTextColor(textColor);
            }
            temp1View.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale((float) temperatures.get(0), 1)));

            if ((float) temperatures.get(1) > 120) {
                temp2View.getValueTextView()
                        .setTextColor(Color.RED);
            } else {
                temp2View.getValueTextView()
                        .setTextColor(textColor);
            }
            temp2View.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale((float) temperatures.get(1), 1)));

            if ((float) temperatures.get(2) > 120) {
                temp3View.getValueTextView()
                        .setTextColor(Color.RED);
            } else {
                temp3View.getValueTextView()
                        .setTextColor(textColor);
            }
            temp3View.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale((float) temperatures.get(2), 1)));


            // The default average divides the raw sum by ObdConnection.bladeCount, not by
            // blockCount.
            float avgDelta = (sumVoltage / ObdConnection.bladeCount);
            // This branch also overwrites the delta limits, and the new values stay in the fields
            // for later polls. The divisor is 100 when blockCount is 15 and isGen4 is false,
            // otherwise 5 per entry. For example, 20 entries give 100, so a sum of 360 averages
            // 3.6.
            if (settings.isKeepAlive()) {
                int calcCellCount = (ObdConnection.blockCount == 15 && !ObdConnection.isGen4) ? 100 : 5 * ObdConnection.blockCount;
                avgDelta = (sumVoltage / calcCellCount);
                upperDeltaLimit = 3.9f;
                lowerDeltaLimit = 2f;
            }
            // Both bounds are inclusive. With the starting limits 9 and 7.2, an average of 8.0
            // keeps textColor, while 9.0 or 7.2 turns both texts red.
            if (avgDelta >= upperDeltaLimit || avgDelta <= lowerDeltaLimit) {
                deltaSumView.getValueTextView()
                        .setTextColor(Color.RED);
                deltaAvgView.getValueTextView()
                        .setTextColor(Color.RED);
            } else {
                deltaSumView.getValueTextView()
                        .setTextColor(textColor);
                deltaAvgView.getValueTextView()
                        .setTextColor(textColor);
            }
            // The sum text shows the raw sum, not the width-corrected one.
            deltaSumView.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale(sumVoltage, 2)));
            deltaAvgView.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale(avgDelta, 2)));


            // Compared against the voltage limits chosen in initState. socValues.get(1) below is
            // compared against irLimit.
            if ((float) socValues.get(0) > upperVoltageLimit || (float) socValues.get(0) < lowerVoltageLimit) {
                voltage0View.getValueTextView()
                        .setTextColor(Color.RED);
            } else {
                voltage0View.getValueTextView()
                        .setTextColor(textColor);
            }
            voltage0View.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale((float) socValues.get(0), 2)));


            // Strictly greater: a value equal to irLimit keeps textColor.
            if ((float) socValues.get(1) > irLimit) {
                voltage1View.getValueTextView()
                        .setTextColor(Color.RED);
            } else {
                voltage1View.getValueTextView()
                        .setTextColor(textColor);
            }
            voltage1View.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale((float) socValues.get(1), 2)));
            deltaSocView.getValueTextView().setTextColor(textColor);
            deltaSocView.getValueTextView().setText(String.valueOf(NumberFormatUtils.roundToScale(deltaSOC, 2)));

            // The sign test uses the unrounded current. A negative current switches the label to
            // the discharge text, shows the magnitude and colors it with accentColor.
            Float roundedCurrent = NumberFormatUtils.roundToScale(packCurrent, 2).floatValue();
            socView.getValueTextView().setTextColor(textColor);
            if (packCurrent >= 0) {
                socView.getDescriptionTextView().setText(getStringIfAdded(R.string.charge_txt));
                socView.getValueTextView().setText(String.valueOf(roundedCurrent));
            } else {
                socView.getDescriptionTextView().setText(getStringIfAdded(R.string.discharge_txt));
                socView.getValueTextView().setText(String.valueOf(Math.abs(roundedCurrent)));
                socView.getValueTextView().setTextColor(accentColor);

            }

            // The data sets are built once; BarData wrappers are rebuilt each poll around the same
            // sets.
            if (voltageDataSet == null) {
                voltageDataSet = new BarDataSet(voltageEntries, "Voltage");
                deltaVoltageDataSet = new BarDataSet(deltaEntries, "Delta V");
                irDataSet = new BarDataSet(irEntries, "IR");
            } else {
                voltageDataSet.setEntries(voltageEntries);
                deltaVoltageDataSet.setEntries(deltaEntries);
                irDataSet.setEntries(irEntries);
            }

            voltageDataSet.setColors(voltageColors);
            voltageChartData = new BarData(new IBarDataSet[]{voltageDataSet});
            voltageChartData.setValueFormatter(new DefaultValueFormatter(2));
            voltageChart.setData(voltageChartData);

            //Delta graphing is a paid feature
            if (ObdConnection.modeSet || ObdConnection.canFlowing || settings.isDemo()) {
                // Without any of the three flags the delta set still gets entries but is never
                // attached to its chart.
                deltaVoltageDataSet.setColors(deltaColors);
                deltaChartData = new BarData(new IBarDataSet[]{deltaVoltageDataSet});
                deltaChartData.setValueFormatter(new DefaultValueFormatter(2));
                deltaChartData.setValueTextColor(textColor);
                cumulativeDeltaChart.setData(deltaChartData);

            } else {
                cumulativeDeltaChart.setNoDataText("Cumulative delta voltage is a paid feature");
            }

            irDataSet.setColors(irColors);
            irChartData = new BarData(new IBarDataSet[]{irDataSet});
            irChartData.setValueFormatter(new DefaultValueFormatter(1));
            irChartData.setValueTextColor(textColor);
            irChart.setData(irChartData);

            // chartValues is empty only on the first draw after onStart; once set below, this
            // block does not run again until the next start.
            if (chartValues.size() == 0) {

                final XAxis xAxis = voltageChart.getXAxis();
                // IndexAxisValueFormatter picks labels by bar index, so bar i shows voltageLabels
                // entry i.
                xAxis.setValueFormatter(new IndexAxisValueFormatter(voltageLabels));
                xAxis.setLabelCount(ObdConnection.blockCount, false);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextColor(textColor);
                xAxis.setDrawGridLines(false);
                voltageChart.getAxisLeft().setDrawGridLines(false);
                voltageChart.getAxisRight().setDrawGridLines(false);
                voltageChart.getAxisLeft().setDrawLabels(false);
                voltageChart.getAxisRight().setDrawLabels(false);
                voltageChart.getLegend().setEnabled(false);

                Description description = new Description();
                description.setText(getStringIfAdded(R.string.drive_detail));
                description.setTextColor(textColor);
                description.setTextSize(10f);
                // Reads the chart height at draw time, so a chart not yet laid out gives 0 and an
                // offset of -27.
                description.setYOffset(Utils.convertPixelsToDp(voltageChart.getHeight()) - 27f);


                voltageChart.setDrawValueAboveBar(false);
                voltageChart.setDrawValueAtBottomBar(true);
                voltageChart.setMaxVisibleValueCount(30);
                voltageChart.setDescription(description);
                voltageChart.setScaleEnabled(false);


                chartValues = voltageDataSet.getEntries();


                AxisBase deltaXAxis = cumulativeDeltaChart.getXAxis();
                deltaXAxis.setValueFormatter(new IndexAxisValueFormatter(emptyLabels));
                cumulativeDeltaChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                cumulativeDeltaChart.getAxisLeft().setDrawLabels(false);
                cumulativeDeltaChart.getAxisLeft().setDrawGridLines(false);
                cumulativeDeltaChart.getAxisRight().setDrawLabels(false);
                cumulativeDeltaChart.getAxisRight().setDrawGridLines(false);
                cumulativeDeltaChart.getXAxis().setDrawGridLines(false);
                cumulativeDeltaChart.getLegend().setEnabled(false);

                Description dDescription = new Description();
                dDescription.setText("Cumulative delta voltage");
                dDescription.setTextColor(textColor);
                dDescription.setTextSize(10f);
                dDescription.setYOffset(-15f);


                cumulativeDeltaChart.setMaxVisibleValueCount(30);
                cumulativeDeltaChart.setDescription(dDescription);
                cumulativeDeltaChart.setScaleEnabled(false);


                AxisBase irXAxis = irChart.getXAxis();
                irXAxis.setValueFormatter(new IndexAxisValueFormatter(emptyLabels));
                irChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                irChart.getAxisLeft().setDrawLabels(false);
                irChart.getAxisLeft().setDrawGridLines(false);
                irChart.getAxisRight().setDrawLabels(false);
                irChart.getAxisRight().setDrawGridLines(false);
                irChart.getXAxis().setDrawGridLines(false);
                irChart.getLegend().setEnabled(false);

                Description irDescription = new Description();
                irDescription.setText(getStringIfAdded(R.string.internal_r));
                irDescription.setTextColor(textColor);
                irDescription.setTextSize(10f);
                irDescription.setYOffset(-15f);


                irChart.setMaxVisibleValueCount(30);
                irChart.setDescription(irDescription);
                irChart.setScaleEnabled(false);


            }


            // The animation runs 200 ms shorter than the last poll delay when that delay exceeds
            // 200 ms. For example, 500 gives 300, while 150 stays 150.
            int animateInterval = (pollDelayMs - 200) > 0 ? pollDelayMs - 200 : pollDelayMs;
            // The animator gets the previous entries as start and the new ones as target;
            // chartValues then moves on so the next animation starts from this frame.
            ChartAnimator chartAnimator = new ChartAnimator(animateInterval, voltageChart, chartValues, voltageDataSet.getEntries());
            chartValues = voltageDataSet.getEntries();
            chartAnimator.start();

            // The two lower charts redraw at once, without animation.
            cumulativeDeltaChart.invalidate();
            irChart.invalidate();

            if (recording) {
                //record data
                flashRecordButton();
                // Keep this row in step with the header written in toggleRecording: one leading
                // value, blockCount voltages, blockCount IR values, then ten more
                // columns ending with the timestamp.
                csvBuilder.append(vehicleSpeed);
                for (int i = 0; i < ObdConnection.blockCount; i++) {
                    csvBuilder.append(',').append(voltages.get(i));
                }
                for (int i = 0; i < ObdConnection.blockCount; i++) {
                    csvBuilder.append(',').append(irs.get(i));
                }

                csvBuilder.append(',').append(temperatures.get(0)).append(',').append(temperatures.get(1)).append(',').append(temperatures.get(2)).append(',')
                        .append(socValues.get(0)).append(',').append(socValues.get(1)).append(',').append(packCurrent).append(',').append(absChargeLimit).append(',')
                        .append(absDischargeLimit).append(',').append(auxVoltage).append(',').append(currentTimestamp()).append("\n");
                // The first recorded row also carries the header that toggleRecording left in
                // csvBuilder, so the header reaches the file just ahead of it.
                flushCsv(csvBuilder);
            }
            // Reached only after a full refresh, so restartCount counts consecutive failures.
            restartCount = 0;

        } catch (IndexOutOfBoundsException e) {
            // This runs inside uiUpdater while the old task's thread waits on it. cancel(true)
            // interrupts that wait, so the old loop ends with InterruptedException, and dataError
            // also stops its while check.
            dataError = true;
            if (pollTask != null) {
                pollTask.cancel(true);
            }
            try {
                // Sleeps on the UI thread, holding the screen for 100 ms before the new task
                // starts.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ToastUtils.showLong("Error reading data, error: " + ie.getMessage());
            }
            // Counts 0, 1 and 2 each start a new task. On the fourth consecutive failure only a
            // toast shows, and with the old task cancelled and dataError left true, no polling
            // remains.
            if (restartCount < 3) {
                restartCount = restartCount + 1;
                pollTask = new SensorPollTask();
                // Cleared before execute so the new task's loop condition holds.
                dataError = false;
                pollTask.execute();
            } else {
                ToastUtils.showLong("Error reading data, error: " + e.getMessage());
            }
        } catch (Exception e) {
            // Other failures only toast and log. uiUpdater still notifies afterwards, so polling
            // goes on.
            ToastUtils.showLong("Error reading data, error: " + e.getMessage());
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * Month/day/year with a 12-hour clock and AM/PM marker, in the default locale and time zone.
     * Used for the CSV DateTime column and the share subject.
     */
    public static String currentTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "MM/dd/yyyy hh:mm:ss a");
        Calendar cal = Calendar.getInstance();
        return formatter.format(cal.getTime());

    }

    /**
     * Fragment.getResources throws when the fragment is not attached, so callers get an empty
     * string instead.
     */
    private String getStringIfAdded(int id) {
        if (this.isAdded()) {
            return getResources().getString(id);
        } else {
            return "";
        }

    }

    /**
     * Set in onCreate and used by toggleRecording and onStop.
     */
    SessionLogger logger;
    /**
     * The ObdConnection singleton, fetched in initState; refreshReadings and the poll loop read
     * its flags.
     */
    ObdConnection settings;

    /**
     * Called on every onStart before the poll task starts. It relies on the views bound in
     * onViewCreated and on recording as restored in onActivityCreated.
     */
    private void initState() {


        textColor = getResources().getColor(R.color.text_color);


        settings = ObdConnection.getInstance();

        okColor = Color.parseColor("#ACFFB7");
        accentColor = Color.parseColor("#02A417");

        upperVoltageLimit = 80;
        // Raised first so that any branch below that sets its own upper limit overrides it.
        if (settings.isKeepAlive()) {
            upperVoltageLimit = 100;
        }

        // The first matching flag wins, in this order: dtcRead, headerSet, isGen4, then
        // isGen4_5 or ecuFound. Branches that do not set the delta limits keep the current
        // field values. Those are 9 and 7.2 on the first start, otherwise whatever an earlier
        // start or refreshReadings left.
        lowerVoltageLimit = 40;
        // When vinChecked is set, only the delta limits change, so the voltage limits stay at 40
        // and 80, or 100 with keep-alive. For example, vinChecked false and dtcRead true give
        // 85/18 and deltas 4.1/3.4.
        if (!ObdConnection.vinChecked) {
            if (ObdConnection.dtcRead) {
                upperVoltageLimit = 85;
                lowerVoltageLimit = 18;
                upperDeltaLimit = 4.1f;
                lowerDeltaLimit = 3.4f;
            } else if (ObdConnection.headerSet) {
                upperVoltageLimit = 105;
                lowerVoltageLimit = 13;
                upperDeltaLimit = 4.1f;
                lowerDeltaLimit = 3.2f;
            } else {
                if (ObdConnection.isGen4) {
                    upperVoltageLimit = 100;
                } else if (ObdConnection.isGen4_5 || ObdConnection.ecuFound) {
                    upperVoltageLimit = 100;
                    lowerVoltageLimit = 35;
                    upperDeltaLimit = 3.9f;
                    lowerDeltaLimit = 3.4f;
                }
            }
        } else {
            if (ObdConnection.mixedCell) {
                upperDeltaLimit = 10.2f;
                lowerDeltaLimit = 8.16f;
            } else {
                upperDeltaLimit = 12f;
                lowerDeltaLimit = 9.6f;
            }
        }

        // isGen1 takes precedence over the other flags.
        irLimit = 3;
        if (ObdConnection.isGen1) {
            irLimit = 40;
        } else if (ObdConnection.ecuFound || ObdConnection.dtcRead || ObdConnection.headerSet) {
            irLimit = 5;
        }


        // Each start appends blockCount more labels. Because the formatter looks labels up by
        // index, bars keep using the first blockCount entries.
        for (int i = 0; i < ObdConnection.blockCount; i++) {
            voltageLabels.add("#" + (i + 1));
            emptyLabels.add("");
        }

        loadUnitPreference(getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE));

        dataError = false;
        // Flipped here because toggleRecording flips it back. A fresh start (false) becomes true,
        // and toggleRecording then stops it quietly, leaving a grey button. A restored true
        // becomes false, and toggleRecording restarts recording, which deletes the old CSV and
        // writes a new header.
        recording = !recording;
        toggleRecording(false, true);

        // The cast throws ClassCastException if the host activity is not MainActivity.
        configureActivity();

    }

    /**
     * A stored "unit" value wins. Otherwise the SPUtils "isUnitMetric" value is used and copied
     * into the preference file, so later starts take the first branch.
     */
    private void loadUnitPreference(SharedPreferences pref) {

        if (pref.contains("unit")) {
            settings.setUnitMetric(pref.getBoolean("unit", SPUtils.getInstance().getBoolean("isUnitMetric")));
        } else {
            SharedPreferences.Editor prefEditor = getActivity()
                    .getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE).edit();
            settings.setUnitMetric(SPUtils.getInstance().getBoolean("isUnitMetric"));
            prefEditor.putBoolean("unit", settings.isUnitMetric());
            prefEditor.apply();
        }

        // Only the unit suffix changes; the temperature values are shown as the adapter reports
        // them.
        temp1View.getUnitTextView().setText(settings.isUnitMetric() ? "C" : "F");
        temp2View.getUnitTextView().setText(settings.isUnitMetric() ? "C" : "F");
        temp3View.getUnitTextView().setText(settings.isUnitMetric() ? "C" : "F");
    }

    private void flashRecordButton() {
        // Flashes the record button once per recorded row, lasting 2000 ms with one repeat.
        YoYo.with(Techniques.Flash)
                .duration(2000)
                .repeat(1)
                .playOn(recordButton);
    }

    private void configureActivity() {
        // Unlocks the navigation drawer and sets the action bar title to the battery screen's
        // name.
        MainActivity activity = (MainActivity) getActivity();
        activity.setDrawerLocked(false);
        activity.setActionBarTitle(getStringIfAdded(R.string.dr_battery));
        activity.enableDrawerIndicator();
    }

    /**
     * Bound in onViewCreated; each is null before that, so refreshReadings must not run earlier.
     */
    BatteryTextViewGroup deltaSumView;
    BatteryTextViewGroup deltaAvgView;
    BatteryTextViewGroup voltage0View;
    BatteryTextViewGroup voltage1View;
    BatteryTextViewGroup socView;
    BatteryTextViewGroup deltaSocView;
    BatteryTextViewGroup currentView;
    BatteryTextViewGroup chargeLimitView;
    BatteryTextViewGroup dischargeLimitView;
    BatteryTextViewGroup temp1View;
    BatteryTextViewGroup temp2View;
    BatteryTextViewGroup temp3View;
    ImageButton recordButton;
    BarChart voltageChart;
    BarChart irChart;
    BarChart cumulativeDeltaChart;

    private void bindClickListeners() {
        // Each value group opens a popup with its own explanatory string when tapped.
        deltaSumView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.delta_voltage_sum), deltaSumView);
            }
        });
        deltaAvgView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.delta_voltage_avg), deltaAvgView);
            }
        });
        voltage0View.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.module_voltage), voltage0View);
            }
        });
        voltage1View.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.avg_ir), voltage1View);
            }
        });
        socView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.soc), socView);
            }
        });
        deltaSocView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.delta_soc), deltaSocView);
            }
        });
        currentView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.current_txt), currentView);
            }
        });
        chargeLimitView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.charging), chargeLimitView);
            }
        });
        dischargeLimitView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.discharging), dischargeLimitView);
            }
        });
        temp1View.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.battery_temp_1), temp1View);
            }
        });
        temp2View.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.battery_temp_2), temp2View);
            }
        });
        temp3View.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtils.showPopup(getStringIfAdded(R.string.battery_temp_3), temp3View);
            }
        });
        // A user tap both logs the change and, when stopping with an open stream, offers to share
        // the file.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    toggleRecording(true, false);
                } catch (Exception e) {
                    // Also catches exceptions that toggleRecording itself does not handle, such as
                    // a null external files directory.
                    Log.d("toggleRecord error", e.getMessage());
                }
            }
        });
    }

    /**
     * Writes with the platform default charset. If recording is off or no stream is open, the text
     * stays in the builder.
     */
    private void flushCsv(StringBuilder sb) {
        try {
            if (recording && csvStream != null) {
                csvStream.write(sb.toString().getBytes());
                sb.setLength(0);
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.getMessage());
            ToastUtils.showLong("Error writing file: " + e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated so a recreated fragment resumes recording via initState.
        outState.putBoolean("recordSwitch", recording);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on each start; onStop reads it to decide whether to stop the loop and cancel the
        // task.
        ObdConnection.connectedFlag = false;
        initState();
        // Set after initState; the empty list makes the first refresh run the one-time chart
        // setup.
        chartValues = new ArrayList();
        try {

            pollTask = new SensorPollTask();
            // execute() runs tasks one at a time on AsyncTask's serial executor, so this loop
            // starts only after any earlier task's doInBackground has returned.
            pollTask.execute();

        } catch (Exception e) {
            ToastUtils.showLong("onCreate error " + e.getMessage());
            Log.d("onCreate error", e.getMessage());
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        try {

            // With connectedFlag true the loop stops at its next check and the task is cancelled
            // below; with it false, dataError is cleared and the task is not cancelled here.
            dataError = ObdConnection.connectedFlag;
            this.logger.stop();

            // Stopping a live recording here always offers the share chooser before closing the
            // stream.
            if (recording) {
                recording = false;
                logger.log(getStringIfAdded(R.string.msg_record_stop));
                if (csvStream != null) {
                    shareCsv();
                    csvStream.close();
                }
            }
            // Runs even after the block above closed the stream, because csvStream is not set to
            // null.
            if (csvStream != null) {
                csvStream.flush();
                csvStream.close();
            }
            if (pollTask != null && ObdConnection.connectedFlag) {
                pollTask.cancel(true);
            }

        } catch (Exception e) {

            Log.d("OBD2 onStop error", e.getMessage());

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view field is assigned here before any refresh; the ids map onto the layout
        // inflated in onCreateView.
        deltaSumView = view.findViewById(R.id.delta_sum);
        deltaAvgView = view.findViewById(R.id.delta_avg);
        voltage0View = view.findViewById(R.id.voltage_0);
        voltage1View = view.findViewById(R.id.voltage_1);
        socView = view.findViewById(R.id.soc);
        deltaSocView = view.findViewById(R.id.delta_soc);
        recordButton = view.findViewById(R.id.switch_view);
        currentView = view.findViewById(R.id.current);
        chargeLimitView = view.findViewById(R.id.charge_limit);
        dischargeLimitView = view.findViewById(R.id.discharge_limit);
        temp1View = view.findViewById(R.id.temp_1);
        temp2View = view.findViewById(R.id.temp_2);
        temp3View = view.findViewById(R.id.temp_3);
        voltageChart = view.findViewById(R.id.chart_top);
        cumulativeDeltaChart = view.findViewById(R.id.chart_mid);
        irChart = view.findViewById(R.id.chart_btm);
        bindClickListeners();

        StorageUtils.checkWriteStorage(getActivity());
        StorageUtils.requestReadStorage(getActivity());
    }

    /**
     * Flips recording. toast controls the log message, and disableSaveAlert stops the share
     * chooser when recording ends with an open stream.
     */
    public void toggleRecording(boolean toast, boolean disableSaveAlert) {
        try {
            if (recording) {
                recording = false;
                if (toast) {
                    logger.log(getStringIfAdded(R.string.msg_record_stop));
                }
                if (csvStream != null) {
                    if (!disableSaveAlert) {
                        shareCsv();
                    }
                    csvStream.close();
                }
            } else {
                recording = true;
                if (toast) {
                    logger.log(getStringIfAdded(R.string.msg_record_start));
                }
                // When detached, recording becomes true but no stream opens, so flushCsv writes
                // nothing.
                if (this.isAdded()) {

                    deleteCsvLog();

                    File csvFile = new File(getActivity().getApplicationContext().getExternalFilesDir("").getAbsolutePath() + File.separator + "BatteryMonitorLog.csv");
                    // The file was just deleted, so this normally holds and a header goes into a
                    // fresh csvBuilder. For blockCount 3 the header has 17 columns: speed,
                    // Vol#1-3, IR#1-3, three temperatures and seven more ending in DateTime.
                    if (!csvFile.exists()) {
                        csvFile.createNewFile();

                        csvBuilder = new StringBuilder();
                        csvBuilder
                                .append(this.settings.isUnitMetric() ? "Vehicle Speed(KPH)," : "Vehicle Speed(MPH),");
                        int cell = 0;
                        while (cell < ObdConnection.blockCount) {
                            csvBuilder.append("Vol#").append(++cell).append(',');
                        }
                        int r = 0;
                        while (r < ObdConnection.blockCount) {
                            csvBuilder.append("IR#").append(++r).append(',');
                        }
                        csvBuilder
                                .append(this.settings.isUnitMetric() ? "Batt Temp#1(C),Batt Temp#2(C),Batt Temp#3(C)," : "Batt Temp#1(F),Batt Temp#2(F),Batt Temp#3(F),")
                                .append("SOC(%),Delta SOC(%),Current(Amp),Charge Limit(HP),Discharge Limit(HP),Aux volt,DateTime\n");
                    }
                    // Opened in append mode; the header is still in csvBuilder, not yet in the
                    // file.
                    csvStream = new FileOutputStream(csvFile, true);
                }
            }
        } catch (IOException e) {
            Log.d("toggleRecord error", e.getMessage());
            ToastUtils.showLong("Warning! saving record to device failed, msg: " + e.getMessage());
        }
        // The button color follows the final recording value, even after a failed file setup.
        if (recording) {
            recordButton.setBackgroundResource(R.drawable.matte_green_button_bg);
        } else {
            recordButton.setBackgroundResource(R.drawable.matte_grey_button_bg);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before onStart, where initState replays the recording state.
            recording = savedInstanceState.getBoolean("recordSwitch");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context keeps the logger independent of this activity instance.
        this.logger = SessionLogger.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dr_battery, container, false);
    }

    /**
     * An inner class, so its loop reads and writes the fragment's fields directly.
     */
    private class SensorPollTask extends AsyncTask<Void, Void, Void> {


        /**
         * Posted to the UI thread once per cycle; the background thread waits on this object until
         * run ends.
         */
        Runnable uiUpdater = new Runnable() {
            @Override
            public void run() {
                refreshReadings();
                // Applies only when an error code is present and the user is not premium.
                // fanTickCount starts at 6, so the first such tick sets the fan speed at once. After
                // that it resets to 0 and increments, so every third such tick sets it again.
                if (ObdConnection.fanSpeed > -1 && !settings.isDemo()) {
                    if (fanTickCount > 2) {
                        FanController.setFanSpeed(
                                ObdConnection.adapter.adapter,
                                settings,
                                averageTemperature);
                        fanTickCount = 0;
                    }
                    fanTickCount++;
                }
                // Inside the anonymous class, this is uiUpdater itself, the same monitor the loop
                // waits on. The loop holds that monitor from before posting until wait releases
                // it, so this notify cannot come before the wait starts.
                synchronized (this) {
                    notify();
                }
            }
        };
        /**
         * Starting at 6 makes the first eligible tick set the fan speed without waiting.
         */
        int fanTickCount = 6;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                ObdConnection.adapter = new VehicleDataReader();
                // Starts at 1000 so a failing first refresh gives a full pollIntervalMs sleep.
                long elapsed = 1000;

                while (!dataError && !isCancelled()) {
                    try {
                        final long before = Calendar.getInstance()
                                .getTimeInMillis();
                        ObdConnection.adapter
                                .refresh();
                        elapsed = Calendar.getInstance().getTimeInMillis() - before;
                        // Only a successful refresh resets the reconnect count.
                        retryCount = 0;
                    } catch (IOException e) {
                        if (!dataError) {
                            // Counts 0 to 3 each trigger a reconnect and a new reader, so four
                            // reconnects are tried. The fifth consecutive failure sets dataError,
                            // and continue exits the loop.
                            if (retryCount > 3) {
                                dataError = true;
                                ToastUtils.showLong(getStringIfAdded(R.string.dev_care));
                                continue;
                            }
                            retryCount++;
                            ObdSocketConnector.connect(settings);
                            ObdConnection.adapter = new VehicleDataReader();
                        }
                    }
                    // wait until the UI thread has drawn the new readings
                    synchronized (uiUpdater) {
                        // The UI refresh is posted even after a failed refresh. getActivity() is
                        // null once detached, and the resulting exception ends the loop in the
                        // general catch.
                        getActivity().runOnUiThread(uiUpdater);
                        uiUpdater.wait();
                    }
                    // For example, a 300 ms refresh gives a 500 ms sleep; a 900 ms refresh is not
                    // shortened and sleeps the full 800 ms.
                    pollDelayMs = (int) (elapsed < pollIntervalMs ? pollIntervalMs - elapsed : pollIntervalMs);
                    Thread.sleep(pollDelayMs);
                }
            } catch (InterruptedException e) {
                // An interrupt from cancel(true) lands here and ends the loop without touching the
                // CSV.
                if (isCancelled()) {
                    if (ObdConnection.isGen1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }, 4000);
                    }
                }
            } catch (Exception e) {
                // Any other failure ends the loop and closes the CSV stream, but leaves recording
                // as it was.
                Log.d("ERROR", e.getMessage());
                try {
                    if (csvStream != null) {
                        csvStream.flush();
                        csvStream.close();
                    }
                } catch (IOException ioe) {
                    Log.d("ERROR closing stream", ioe.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void e) {
            super.onPostExecute(e);
        }


    }
}
