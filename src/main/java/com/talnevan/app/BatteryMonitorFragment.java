/*
 * Polls hybrid battery block data over OBD on a background task and shows it as voltage and
 * internal-resistance bar charts, summary readings and optional CSV log rows. GetBlockInfo reads
 * one sample into btInstance.obdinfo, posts monitorRunner to the UI thread and waits until
 * displayBlockChart has drawn it, so a read and a draw never overlap. The loop is controlled by
 * isOperationCanceled, which onPause, onStop and error paths set and onResume, initalization and
 * retries clear. onStart must run initalization before starting a task, because thresholds,
 * labels, units, refresh rate and btInstance are set there. Recording state lives in recordSwitch,
 * strLog and stream, shared by toggleRecord, writeToFile, displayBlockChart and onStop.
 */
package com.talnevan.app;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;
import com.talnevan.obd.Toyota.InfoCenterAllInOne;
import com.talnevan.services.GlobalInstance;
import com.talnevan.services.ReconnectOBD;
import com.talnevan.util.ColorCode;
import com.talnevan.util.FileAccessPermission;
import com.talnevan.util.Math;
import app.voice.SessionLogger;
import com.talnevan.util.UIUtils;
import com.talnevan.widgets.BatteryTextViewGroup;

import app.battery2.FanController;
import app.obd.probe.ObdConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryMonitorFragment extends Fragment {
    BatteryTextViewGroup totalVoltage;
    BatteryTextViewGroup avgVoltView;
    BatteryTextViewGroup socView;
    BatteryTextViewGroup deltaSOCView;
    BatteryTextViewGroup chgCtrlView;
    BatteryTextViewGroup tempView2;
    BatteryTextViewGroup tempView3;
    BatteryTextViewGroup tempView4;
    BatteryTextViewGroup curView;
    BatteryTextViewGroup diffVoltView;
    ImageButton btnRec;
    BarChart barChartVol;
    BarChart barChartIR;
    BarDataSet volDataset;
    BarData dataVol;
    BarDataSet IRDataset;
    BarData dataIR;
    /**
     * True while sample rows go to the CSV log; flipped only by toggleRecord (and in
     * initalization) and kept across recreation via the saved instance state.
     */
    private boolean recordSwitch = false;
    /**
     * Checked by the worker loop before every cycle, so setting it ends the loop once the current
     * cycle finishes.
     */
    private boolean isOperationCanceled = false;
    /**
     * Pending CSV text: a header for a newly created file, then one row per sample; writeToFile
     * empties it only after a successful write.
     */
    StringBuilder strLog = new StringBuilder();
    /**
     * Append-mode stream to BatteryMonitorLog.csv, opened by toggleRecord and closed by
     * toggleRecord, onStop or the worker's general error path.
     */
    FileOutputStream stream = null;
    GlobalInstance btInstance;
    int mTextColor = Color.BLACK;
    SessionLogger systemTTS;
    /**
     * Consecutive-failure counter shared by the worker's IOException path and displayBlockChart's
     * index-error path; each successful read resets it to 0.
     */
    int retry = 0;

    /**
     * Target length of one poll cycle in milliseconds; replaced by the stored "refreshRate"
     * preference when one exists.
     */
    int refreshRate = 800;
    /**
     * Mean of the three pack temperatures from the latest sample, handed to FanController by the
     * worker's runner.
     */
    Float avgTemp = 0f;

    private GetBlockInfo mBlockInfo;

    /**
     * Bounds for the per-blade average; an average at or beyond either bound turns the total and
     * average values red. initalization replaces the defaults for some pack types.
     */
    float volMax = 9.0f;
    float volMin = 7.2f;
    int SOC_upper_limit;
    int SOC_lower_limit;
    int deltaSOCColor;
    int lowestColor;
    int highestColor;

    /**
     * One "#n" label per block for the voltage chart; labels_IR holds the same number of empty
     * strings so the IR chart draws no x labels.
     */
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<String> labels_IR = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the record start and stop messages when toggleRecord is called with sound, and
        // is stopped in onPause.
        systemTTS = SessionLogger.getInstance(getActivity().getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_batt_monitor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are bound here, before onStart, since initalization and setUnit write into
        // tempView2 to tempView4 and toggleRecord changes btnRec.
        totalVoltage = view.findViewById(R.id.volView);
        avgVoltView = view.findViewById(R.id.avgVoltView);
        socView = view.findViewById(R.id.socView);
        deltaSOCView = view.findViewById(R.id.deltaSOCView);
        curView = view.findViewById(R.id.curView);
        diffVoltView = view.findViewById(R.id.diffVoltView);
        btnRec = view.findViewById(R.id.btnToggleRecord);
        chgCtrlView = view.findViewById(R.id.chgCtrlView);
        tempView2 = view.findViewById(R.id.tempView2);
        tempView3 = view.findViewById(R.id.tempView3);
        tempView4 = view.findViewById(R.id.tempView4);

        barChartVol = view.findViewById(R.id.chartVol);
        barChartIR = view.findViewById(R.id.chartIR);

        updateToolTips();
        // Storage permissions are requested here because the log file is written under the storage
        // path.
        FileAccessPermission.checkWritePermission(getActivity());
        FileAccessPermission.checkReadPermission(getActivity());
    }

    @Override
    public void onStart(){
        super.onStart();
        // Must precede the task: the worker reads btInstance and refreshRate at once, and the
        // display step needs thresholds and labels.
        initalization();
        try {
            // A fresh task on every start; the previous one was cancelled in onStop, and an
            // AsyncTask can be executed only once.
            mBlockInfo = new GetBlockInfo();
            mBlockInfo.execute();
        }
        catch (Exception e){
            ToastUtils.showLong("onCreate error " + e.getMessage());
            Log.d("onCreate error", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause without a stop has ended the worker loop; a new task takes it up again.
        if (isOperationCanceled) {
            // initalization in onStart clears the flag, so after a stop and start this branch is
            // skipped; it runs after a pause without a stop or after an error set the flag. The
            // old task is cancelled first so only one loop polls.
            if (mBlockInfo != null)
                mBlockInfo.cancel(true);
            mBlockInfo = new GetBlockInfo();
            isOperationCanceled = false;
            mBlockInfo.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Makes the worker loop exit after its current cycle. The task itself is cancelled in
            // onStop, and onResume starts a new one.
            isOperationCanceled = true;
            systemTTS.stop();
        }
        catch (Exception e){
            Log.d("OBD2 onPause error", e.getMessage());
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        try{
            // Set before closing the stream so the loop will not start another cycle. recordSwitch
            // stays as it was, so the next onStart reopens the log through initalization.
            isOperationCanceled = true;
            if(stream != null){
                stream.flush();
                stream.close();
            }

            // cancel(true) interrupts the worker thread, which is blocked in wait or sleep, and
            // the resulting InterruptedException ends doInBackground.
            if(null != mBlockInfo)
                mBlockInfo.cancel(true);
        }
        catch (Exception e){
            Log.d("OBD2 onStop error", e.getMessage());
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated, which runs before onStart, so initalization can reopen
        // the log.
        outState.putBoolean("recordSwitch", recordSwitch);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            recordSwitch = savedInstanceState.getBoolean("recordSwitch");
    }

    /**
     * Flips recordSwitch. Stopping closes the stream; starting opens the log in append mode, and
     * when the file is new it puts a header into strLog rather than the file, so writeToFile
     * writes the header just ahead of the first row.
     */
    public void toggleRecord(boolean withSound){
        try {
            if (recordSwitch) {
                recordSwitch = false;
                if(withSound) systemTTS.log(getResourceString(R.string.monitor_record_stop));
                if(stream != null)
                    stream.close();
            } else {
                recordSwitch = true;
                if(withSound) systemTTS.log(getResourceString(R.string.monitor_record_start));

                // getActivity is needed for the storage path; when detached the switch still turns
                // on but no file is opened.
                if (isAdded()) {
                    String outputFile = FileAccessPermission.getStoragePath(getActivity()) + File.separator + "BatteryMonitorLog.csv";

                    File file = new File(outputFile);
                    if (!file.exists()) {
                        // The header is built only when the file is created, so an existing log
                        // gets more rows and no second header.
                        file.createNewFile();
                        strLog = new StringBuilder();
                        strLog.append(btInstance.isUnitMetric() ? "Vehicle Speed(KPH)," : "Vehicle Speed(MPH),");
                        strLog.append("Vol#1,Vol#2,Vol#3,Vol#4,Vol#5,Vol#6,Vol#7,Vol#8,Vol#9,Vol#10,Vol#11,Vol#12,Vol#13,Vol#14,");
                        strLog.append("IR#1(milli-ohm),IR#2,IR#3,IR#4,IR#5,IR#6,IR#7,IR#8,IR#9,IR#10,IR#11,IR#12,IR#13,IR#14,");
                        strLog.append(btInstance.isUnitMetric() ? "Batt Temp#1(C),Batt Temp#2(C),Batt Temp#3(C)," : "Batt Temp#1(F),Batt Temp#2(F),Batt Temp#3(F),");
                        strLog.append("SOC(%),Delta SOC(%),Current(Amp),Charge Limit(HP),DateTime\n");
                    }
                    // Append mode keeps rows from earlier sessions.
                    stream = new FileOutputStream(file, true);
                }
            }
        }
        catch(IOException e){
            Log.d("toggleRecord error", e.getMessage());
            ToastUtils.showLong("Warning! saving record to device failed, msg: " + e.getMessage());
        }
        // Set after the try so the button matches recordSwitch even when opening the file failed.
        if(recordSwitch)
            btnRec.setBackgroundResource(R.drawable.un_rec);
        else
            btnRec.setBackgroundResource(R.drawable.record_button);
    }

    /**
     * Writes the whole buffer in one call, then clears it. When recording is off or no stream
     * exists, or the write throws, the text stays in strLog and goes out with the next successful
     * write.
     */
    private void writeToFile(StringBuilder strLog) {
        try {
            if (recordSwitch && stream != null) {
                stream.write(strLog.toString().getBytes());
                strLog.setLength(0);
            }
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.getMessage());
            ToastUtils.showLong("Error writing file: " + e.getMessage());
        }
    }

    /**
     * Runs on the UI thread through monitorRunner. Reads the latest lists from btInstance.obdinfo,
     * colours each bar, updates the summary views, rebuilds both charts and appends a CSV row
     * while recording. The lists must hold at least numOfBlocks entries, three temperatures and
     * two SOC values; a shorter list raises IndexOutOfBoundsException, which restarts the worker.
     */
    private void displayBlockChart() {
        try {
            List<Float> voltVal = btInstance.obdinfo.getVoltages();
            List<Integer> iRVal = btInstance.obdinfo.getIRs();
            List<Float> tempVal = btInstance.obdinfo.getTemperature();
            List<Float> socVal = btInstance.obdinfo.getSOCs();
            Float ampVal = btInstance.obdinfo.getAmp();
            Float chgCtrVal = btInstance.obdinfo.getChargeCtl();
            Float spVal = btInstance.obdinfo.getSpeed();

            ArrayList<BarEntry> yVals = new ArrayList<>();
            ArrayList<BarEntry> yIR = new ArrayList<>();
            int[] volcolors = new int[btInstance.numOfBlocks];
            int[] IRcolors = new int[btInstance.numOfBlocks];
            int minVoltIndex = 0;
            int maxVoltIndex = 0;
            // minVolt starts at 40 and maxVolt at 0 so the first compared block replaces both
            // start values.
            float minVolt = 40;
            float maxVolt = 0;
            float totalVolt = 0;

            // Mixed packs: the first six blocks use the 8-cell colour scales and are left out of
            // min/max; from index 6 on the 6-cell scales apply and min/max are tracked. All blocks
            // still count toward totalVolt.
            if (btInstance.isMixedCell){
                for (int i = 0; i < btInstance.numOfBlocks; i++) {
                    float blVolt = voltVal.get(i);
                    int blIR = iRVal.get(i);

                    if(i < 6){
                        volcolors[i] = ColorCode.ColorCodeVoltage8Cell(blVolt);
                        IRcolors[i] = ColorCode.ColorCodeIR8Cell(blIR);
                    }
                    else {
                        if(blVolt < minVolt) {
                            minVolt = blVolt;
                            minVoltIndex = i;
                        }
                        if(blVolt > maxVolt) {
                            maxVolt = blVolt;
                            maxVoltIndex = i;
                        }
                        volcolors[i] = ColorCode.ColorCodeVoltage6Cell(blVolt);
                        IRcolors[i] = ColorCode.ColorCodeIR6Cell(blIR);
                    }
                    //to show the data points for that value set.
                    yVals.add(new BarEntry(i, blVolt));
                    yIR.add(new BarEntry(i, blIR));
                    totalVolt += blVolt;
                }
            }
            else{
                for (int i = 0; i < btInstance.numOfBlocks; i++) {
                    float blVolt = voltVal.get(i);
                    int blIR = iRVal.get(i);
                    float blVoltActual;
                    // Gen4 halves blocks 2 to 6 before comparing and colouring, for example a raw
                    // 15.6 at index 3 becomes 7.8; the bar and total still use the raw value.
                    if(btInstance.isGen4){
                        if(i>1 && i < 7)
                            blVoltActual = blVolt/2;
                        else
                            blVoltActual = blVolt;
                    }
                    else if(btInstance.is8Cells){
                        // 8-cell blocks are scaled by 3/4 for comparison and colour, so 10.4
                        // becomes 7.8; diffVoltView later multiplies by 4/3 to show the spread on
                        // the raw scale.
                        blVoltActual = blVolt * 3f / 4;
                    }
                    else{
                        blVoltActual = blVolt;
                    }

                    if(blVoltActual < minVolt) {
                        minVolt = blVoltActual;
                        minVoltIndex = i;
                    }
                    if(blVoltActual > maxVolt) {
                        maxVolt = blVoltActual;
                        maxVoltIndex = i;
                    }
                    volcolors[i] = ColorCode.ColorCodeVoltage(blVoltActual, btInstance.isGen4_5, btInstance.isPriusV);
                    IRcolors[i] = ColorCode.ColorCodeIR(blIR, btInstance.isGen4_5, btInstance.isPriusV);
                    //to show the data points for that value set.
                    yVals.add(new BarEntry(i, blVolt));
                    yIR.add(new BarEntry(i, blIR));
                    totalVolt += blVolt;
                }
            }

            volcolors[minVoltIndex] = volcolors[minVoltIndex] == Color.GREEN?lowestColor: volcolors[minVoltIndex];
            volcolors[maxVoltIndex] = volcolors[maxVoltIndex] == Color.GREEN?highestColor: volcolors[maxVoltIndex];

            // The divisor is numOfBlades, not numOfBlocks. A zero count gives Infinity or NaN, and
            // Infinity then meets the red test below.
            float avgVolt = totalVolt / btInstance.numOfBlades;

            chgCtrlView.getValueTextView().setText(String.valueOf(Math.round(java.lang.Math.abs(chgCtrVal), 1)));
            // Kept in a field because the runner passes it to FanController after this method
            // returns.
            avgTemp = (tempVal.get(0) + tempVal.get(1)+ tempVal.get(2))/3f;
            tempView2.getValueTextView().setTextColor(tempVal.get(0) > 120f?Color.RED:mTextColor);
            tempView2.getValueTextView().setText(String.valueOf(Math.round(tempVal.get(0), 1)));
            tempView3.getValueTextView().setTextColor(tempVal.get(1) > 120f?Color.RED:mTextColor);
            tempView3.getValueTextView().setText(String.valueOf(Math.round(tempVal.get(1), 1)));
            tempView4.getValueTextView().setTextColor(tempVal.get(2) > 120f?Color.RED:mTextColor);
            tempView4.getValueTextView().setText(String.valueOf(Math.round(tempVal.get(2), 1)));

            // Inclusive bounds: with volMax 9.0, an average of exactly 9.0 is shown red.
            if(avgVolt >= volMax || avgVolt <= volMin){
                totalVoltage.getValueTextView().setTextColor(Color.RED);
                avgVoltView.getValueTextView().setTextColor(Color.RED);
            }else{
                totalVoltage.getValueTextView().setTextColor(mTextColor);
                avgVoltView.getValueTextView().setTextColor(mTextColor);
            }

            totalVoltage.getValueTextView().setText(String.valueOf(Math.round(totalVolt, 2)));
            avgVoltView.getValueTextView().setText(String.valueOf(Math.round(avgVolt, 2)));

            // Strict bounds from initalization: SOC 80 is normal with limit 80, and 80.5 is red.
            if(socVal.get(0) > SOC_upper_limit || socVal.get(0) < SOC_lower_limit) {
                socView.getValueTextView().setTextColor(Color.RED);
            }else{
                socView.getValueTextView().setTextColor(mTextColor);
            }
            socView.getValueTextView().setText(String.valueOf(Math.round(socVal.get(0), 2)));

            deltaSOCView.getValueTextView().setTextColor(socVal.get(1) > deltaSOCColor?Color.RED:mTextColor);
            deltaSOCView.getValueTextView().setText(String.valueOf(Math.round(socVal.get(1), 2)));

            // Used only for the CSV row; the view above shows the same magnitude rounded to one
            // place.
            Float chargeLimit = java.lang.Math.abs(chgCtrVal);
            diffVoltView.getValueTextView().setTextColor(mTextColor);
            if(btInstance.is8Cells){
                diffVoltView.getValueTextView().setText(String.valueOf(Math.round((maxVolt - minVolt)*4f/3f, 2)));
            }else{
                diffVoltView.getValueTextView().setText(String.valueOf(Math.round(maxVolt - minVolt, 2)));
            }
            Float curVal = Math.round(ampVal, 2).floatValue();
            curView.getValueTextView().setTextColor(mTextColor);
            // The sign picks the label: zero or above reads as discharging; a negative value such
            // as -12.34 shows as 12.34 under charging.
            if(ampVal >= 0){
                curView.getDescriptionTextView().setText(getResourceString(R.string.monitor_discharging));
                curView.getValueTextView().setText(String.valueOf(curVal));
            }else{
                curView.getDescriptionTextView().setText(getResourceString(R.string.monitor_charging));
                curView.getValueTextView().setText(String.valueOf(java.lang.Math.abs(curVal)));
            }

            // New datasets each cycle so the per-bar colours match this sample.
            volDataset = new BarDataSet(yVals, "Voltage");
            volDataset.setColors(volcolors);

            // create a data objects with the datasets
            dataVol = new BarData(volDataset);
            dataVol.setValueFormatter(new DefaultValueFormatter(2));
            dataVol.setValueTextColor(Color.BLACK);
            if(btInstance.isGen4_5)
                dataVol.setDrawValues(false);
            barChartVol.setData(dataVol);

            XAxis xVol = barChartVol.getXAxis();
            xVol.setValueFormatter(new IndexAxisValueFormatter(labels));
            xVol.setLabelCount(btInstance.numOfBlocks,false);
            xVol.setPosition(XAxis.XAxisPosition.BOTTOM);
            xVol.setTextColor(mTextColor);
            xVol.setDrawGridLines(false);
            barChartVol.getAxisLeft().setDrawLabels(false);
            barChartVol.getAxisRight().setDrawLabels(false);
            barChartVol.getLegend().setEnabled(false);
            Description descVol = new Description();
            descVol.setText(getResourceString(R.string.monitor_volt_block));
            descVol.setTextColor(mTextColor);
            descVol.setTextSize(10f);
            // Places the title from the chart's current height in dp; before layout the height is
            // 0, so the offset is -27.
            descVol.setYOffset(Utils.convertPixelsToDp(barChartVol.getHeight()) - 27);
            barChartVol.setDrawValueAboveBar(false);
            barChartVol.setDescription(descVol);
            barChartVol.setScaleEnabled(false);
            barChartVol.invalidate();

            IRDataset = new BarDataSet(yIR, "IR");
            IRDataset.setColors(IRcolors);

            // create a data objects with the datasets
            dataIR = new BarData(IRDataset);
            dataIR.setValueFormatter(new DefaultValueFormatter(1));
            dataIR.setValueTextColor(mTextColor);
            if(btInstance.isGen4_5) {
                dataIR.setDrawValues(false);
            }
            barChartIR.setData(dataIR);

            barChartIR.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels_IR));
            barChartIR.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            barChartIR.getAxisLeft().setDrawLabels(false);
            barChartIR.getAxisLeft().setDrawGridLines(false);
            barChartIR.getAxisRight().setDrawLabels(false);
            barChartIR.getAxisRight().setDrawGridLines(false);
            barChartIR.getXAxis().setDrawGridLines(false);
            barChartIR.getLegend().setEnabled(false);
            Description descIR = new Description();
            descIR.setText(getResourceString(R.string.monitor_IR_block));
            descIR.setTextColor(mTextColor);
            descIR.setTextSize(10f);
            descIR.setYOffset(-15);
            barChartIR.setDescription(descIR);
            barChartIR.setScaleEnabled(false);
            barChartIR.invalidate();

            // Row order: speed, numOfBlocks raw voltages, numOfBlocks IR values, three
            // temperatures, SOC, delta SOC, signed current, charge limit, timestamp.
            if (recordSwitch) {
                strLog.append(spVal);
                for (int i = 0; i < btInstance.numOfBlocks; i++) {
                    strLog.append(',').append(voltVal.get(i));
                }
                for (int i = 0; i < btInstance.numOfBlocks; i++) {
                    strLog.append(',').append(iRVal.get(i));
                }
                strLog.append(',').append(tempVal.get(0))
                        .append(',').append(tempVal.get(1))
                        .append(',').append(tempVal.get(2))
                        .append(',').append(socVal.get(0))
                        .append(',').append(socVal.get(1))
                        .append(',').append(ampVal)
                        .append(',').append(chargeLimit)
                        .append(',').append(getCurTime())
                        .append("\n");

                writeToFile(strLog);
            }
        }
        catch (IndexOutOfBoundsException e) {
            isOperationCanceled = true;
            if (mBlockInfo != null)
                mBlockInfo.cancel(true);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                ToastUtils.showLong("Error reading data, error: " + e1.getMessage());
            }
            if(retry < 3){
                retry++;
                mBlockInfo = new GetBlockInfo();
                isOperationCanceled = false;
                mBlockInfo.execute();
            }
            else{
                ToastUtils.showLong("Error reading data, error: " + e.getMessage());
            }
        }
        catch(Exception e) {
            ToastUtils.showLong("Error reading data, error: " + e.getMessage());
            Log.d("ERROR", e.getMessage());
        }
    }

    private class GetBlockInfo extends AsyncTask<Void, Void, Void> {
        /**
         * Starts above 2 so the first cycle sets the fan speed; after that the speed is set every
         * third cycle (cycles 1, 4, 7, ...).
         */
        int fanCounter = 6;
        Runnable monitorRunner = new Runnable() {
            public void run() {
                displayBlockChart();
                // A fanSpeedVolume of -1 or less turns fan control off, and demo mode always skips
                // it.
                if(btInstance.fanSpeedVolume > -1 && !btInstance.isDemoMode()) {
                    if(fanCounter > 2) {
                        FanController.setFanSpeed(ObdConnection.adapter.adapter, ObdConnection.getInstance(), avgTemp);
                        fanCounter = 0;
                    }
                    fanCounter++;
                }
                // Inside this Runnable, this is monitorRunner itself, the object the worker waits
                // on, so this notify lets the worker's next cycle begin.
                synchronized (this) {
                    this.notify();
                }
            }
        };

        public GetBlockInfo(){
            super();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                long curRefreshRate = 1000;
                // Each task begins with a new InfoCenterAllInOne, so no partial state carries over
                // from an earlier task.
                btInstance.obdinfo = new InfoCenterAllInOne();
                while (!isOperationCanceled && !isCancelled()) {
                    try {
                        // The read time is measured so the later sleep fills only the rest of the
                        // cycle.
                        long start = Calendar.getInstance().getTimeInMillis();
                        btInstance.obdinfo.run();
                        curRefreshRate = Calendar.getInstance().getTimeInMillis() - start;
                        retry = 0;
                    } catch (IOException e) {
                        if (!isOperationCanceled) {
                            // Each of the first four consecutive failures reconnects and raises
                            // retry to 4; the fifth finds retry above 3, sets the flag, and
                            // continue exits the loop.
                            if (retry > 3) {
                                isOperationCanceled = true;
                                ToastUtils.showLong(getResourceString(R.string.obd2_bad_explain));
                                continue;
                            }
                            retry++;
                            ReconnectOBD.connect(btInstance);
                            // After a failed read the loop still posts the display step below, now
                            // with this fresh instance that has not been read yet.
                            btInstance.obdinfo = new InfoCenterAllInOne();
                        }
                    }
                    // wait until the UI thread has drawn the new values
                    synchronized (monitorRunner) {
                        getActivity().runOnUiThread(monitorRunner);
                        monitorRunner.wait();
                    }
                    // Gen1 polls with no pause. Otherwise the sleep covers the rest of
                    // refreshRate: a 300 ms read with 800 sleeps 500 ms, and a 900 ms read sleeps
                    // 0.
                    if(!btInstance.isGen1)
                        Thread.sleep(curRefreshRate >= refreshRate ? 0 : refreshRate - curRefreshRate);
                }
            }
            catch(InterruptedException e) {
                if(isCancelled() && btInstance.isGen1){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 4000);
                }
            }
            catch(Exception e) {
                Log.d("ERROR", e.getMessage());
                try {
                    if(stream != null) {
                        stream.flush();
                        stream.close();
                    }
                } catch (IOException e1) {
                    Log.d("ERROR closing stream", e1.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    public static String getCurTime(){
        // 12-hour clock with an AM/PM marker in the default locale; a new formatter each call
        // means no instance is shared.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Returns an empty string when detached, so callbacks that arrive after detach do not call
     * getResources.
     */
    private String getResourceString(int id){
        if(this.isAdded())
            return getResources().getString(id);
        else
            return "";
    }

    private void updateDrawer(){
        // The cast requires the host to be MainActivity, otherwise a ClassCastException is thrown.
        MainActivity activity = (MainActivity) getActivity();
        activity.setDrawerLocked(false);
        activity.setActionBarTitle(getResourceString(R.string.menu_batt_monitor));
        activity.enableDrawerIndicator();
    }
    /**
     * Each summary view shows its tooltip on click; the record button toggles recording with an
     * announcement.
     */
    private void updateToolTips(){
        totalVoltage.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_pack_voltage), totalVoltage);
            }
        });
        avgVoltView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_cell_voltage), avgVoltView);
            }
        });
        socView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_soc), socView);
            }
        });
        deltaSOCView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_delta_soc), deltaSOCView);
            }
        });
        curView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_current), curView);
            }
        });
        diffVoltView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_voltage_diff), diffVoltView);
            }
        });
        chgCtrlView.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_charge_ctrl), chgCtrlView);
            }
        });
        tempView2.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_temp1), tempView2);
            }
        });
        tempView3.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_temp2), tempView3);
            }
        });
        tempView4.setViewGroupOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showTooltip(getResourceString(R.string.monitor_desc_temp3), tempView4);
            }
        });

        btnRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    toggleRecord(true);
                }
                catch(Exception e){
                    Log.d("toggleRecord error", e.getMessage());
                }
            }
        });
    }
    /**
     * A stored "unit" preference wins. If it is absent, the SPUtils "isUnitMetric" value is used
     * and saved under "unit", so later calls take the first branch.
     */
    private void setUnit(SharedPreferences pref) {
        if (pref.contains("unit")) {
            btInstance.setUnitMetric(pref.getBoolean("unit", SPUtils.getInstance().getBoolean("isUnitMetric")));
        } else {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE).edit();
            btInstance.setUnitMetric(SPUtils.getInstance().getBoolean("isUnitMetric"));
            editor.putBoolean("unit", btInstance.isUnitMetric());
            editor.apply();
        }

        tempView2.getUnitTextView().setText(btInstance.isUnitMetric()?"C":"F");
        tempView3.getUnitTextView().setText(btInstance.isUnitMetric()?"C":"F");
        tempView4.getUnitTextView().setText(btInstance.isUnitMetric()?"C":"F");
    }
    /**
     * If no value is stored, 800 is saved and the field keeps its current value.
     */
    private void setRefreshRate(SharedPreferences pref){
        if (pref.contains("refreshRate")) {
            refreshRate = pref.getInt("refreshRate", 800);
        } else {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE).edit();
            editor.putInt("refreshRate", 800);
            editor.apply();
        }
    }
    private void initalization(){
        mTextColor = getResources().getColor(R.color.textColorPrimary);
        btInstance = GlobalInstance.getInstance();
        lowestColor = Color.parseColor("#ACFFB7");
        highestColor = Color.parseColor("#02A417");
        // Checked in order, so is8Cells takes precedence over isGen4_5 and isPriusV; packs
        // matching none of these keep 9.0 and 7.2.
        if(btInstance.is8Cells){
            if(btInstance.isMixedCell){
                volMax = 10.2f;
                volMin = 8.16f;
            }else{
                volMax = 12f;
                volMin = 9.6f;
            }
        }else if(btInstance.isGen4_5){
            volMax = 3.9f;
            volMin = 3.4f;
        }else if(btInstance.isPriusV){
            volMax = 3.9f;
            volMin = 3.4f;
        }
        // Gen4_5 gives 35 to 100, Gen4 gives 40 to 100, and other packs 40 to 80. The delta SOC
        // limit is 40 for Gen1, 5 for Prius V and 3 otherwise.
        SOC_upper_limit = btInstance.isGen4_5?100:(!btInstance.isGen4?80:100);
        SOC_lower_limit = btInstance.isGen4_5?35:40;
        deltaSOCColor = btInstance.isGen1?40:(btInstance.isPriusV?5:3);
        for(int i = 0; i < btInstance.numOfBlocks; i++) {
            labels.add("#" + (i + 1));
            labels_IR.add("");
        }
        SharedPreferences pref = getActivity().getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE);
        setUnit(pref);
        setRefreshRate(pref);

        isOperationCanceled = false;
        // toggleRecord flips the switch back, restoring the saved state and reopening the log file
        recordSwitch = !recordSwitch;
        // Without sound, so restoring the state after a restart is silent.
        toggleRecord(false);
        // Needs the host activity, so it runs last, once everything else is set.
        updateDrawer();
    }
}
