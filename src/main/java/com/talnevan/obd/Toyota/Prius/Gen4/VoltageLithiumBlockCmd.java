/*
 * Decodes a block-voltage reply keyed by "1816" into numOfBlocks voltages in the inherited
 * voltages list, with a finer scale than the "1809" decoder. getCalculatedResult returns the raw
 * reply unchanged.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class VoltageLithiumBlockCmd extends TalnevanBaseCmd {
    @Override
    public String getName() {
        return "Block voltages";
    }

    public VoltageLithiumBlockCmd() {
        super("221816");
    }

    public VoltageLithiumBlockCmd(TalnevanBaseCmd other) {
        super(other);
    }

    public VoltageLithiumBlockCmd(int numOfBlocks) {
        super("221816");
        this.numOfBlocks = numOfBlocks;
    }

    @Override
    protected void performCalculations() {
        voltages.clear();
        int index = rawData.indexOf("1816") + 4;
        float volt;
        for (int i = 0; i < numOfBlocks; i++) {
            // The word is scaled by 0.760, rounded and divided by 10000, so hex "1000" (4096)
            // gives 3112.96, which rounds to 3113 and yields 0.3113.
            volt = Math.round(Integer.parseInt(rawData.substring(index, index + 4), 16) * 0.760F) / 10000f;//four decimals voltage
            voltages.add(volt);
            index = index + 4;
        }
    }

    @Override
    public String getCalculatedResult() {
        return rawData;
    }

}
