/*
 * Stands in for live vehicle readings by serving one row of the static ValueTable.values table at
 * a time. The static counter selects the row and run() advances it, so each getter reflects
 * whichever row run() last moved to. Because counter is static, every instance shares one
 * position, and creating a new DemoCmd rewinds all of them to row 0. When the metric flag is set,
 * speed and temperature values are converted on the way out.
 */
package com.talnevan.obd.Toyota.Prius.Demo;

import app.demo.ValueTable;

import java.util.ArrayList;
import java.util.List;

public class DemoCmd {
    static int counter = 0;
    boolean m_bMetric = false;

    public DemoCmd(boolean m_bMetric) {
        counter = 0;
        this.m_bMetric = m_bMetric;
    }

    public void run() {
        // Cycles rows 0 to 195, so ValueTable.values needs at least 196 rows of 37 columns.
        if (counter < 195)
            counter++;
        else counter = 0;
    }

    public Float getSpeed() {
        // In metric mode the table value is multiplied by 1.6, so a table speed of 50 becomes 80.
        return (float) ValueTable.values[counter][0] * (m_bMetric ? 1.6f : 1.0f);
    }

    public List<Float> getVoltageList() {
        List<Float> voltageList = new ArrayList<>();

        // Columns 1 to 14 hold the fourteen block voltages.
        for (int i = 0; i < 14; i++)
            voltageList.add((float) ValueTable.values[counter][1 + i]);
        return voltageList;
    }

    public List<Integer> getIRList() {
        List<Integer> irList = new ArrayList<>();

        for (int i = 0; i < 14; i++)
            irList.add((int) Math.round(ValueTable.values[counter][15 + i]));
        return irList;
    }

    public List<Float> getTemperatures() {
        List<Float> temperatures = new ArrayList<>();

        // Starting i at 1 reads columns 30 to 32, which skips column 29.
        for (int i = 1; i < 4; i++) {
            float temperature = (float) ValueTable.values[counter][29 + i];
            // Converts Fahrenheit to Celsius, so 212 becomes 100.
            if (m_bMetric) temperature = (temperature - 32) * 5 / 9;

            temperatures.add(temperature);
        }
        return temperatures;
    }

    public Float getSOC() {
        return (float) ValueTable.values[counter][33];
    }

    public Float getDeltaSOC() {
        return (float) ValueTable.values[counter][34];
    }

    public Float getCurrent() {
        return (float) ValueTable.values[counter][35];
    }

    public Float getChargeLimit() {
        return (float) ValueTable.values[counter][36];
    }

    public int getRPM() {
        return 0;
    }

    public String getRawData() {
        return "Demo in progress";
    }
}
