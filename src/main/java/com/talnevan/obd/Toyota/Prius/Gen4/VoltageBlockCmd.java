/*
 * Decodes a block-voltage reply into per-block voltages. performCalculations reads numOfBlocks
 * four-hex-character words that follow the "1809" key in rawData and fills the inherited voltages
 * list. getCalculatedResult returns the raw reply unchanged.
 */
package com.talnevan.obd.Toyota.Prius.Gen4;

import com.talnevan.obd.TalnevanBaseCmd;

public class VoltageBlockCmd extends TalnevanBaseCmd {
    @Override
    public String getName() {
        return "Block voltages";
    }

    public VoltageBlockCmd() {
        super("221809");
    }

    public VoltageBlockCmd(TalnevanBaseCmd other) {
        super(other);
    }

    public VoltageBlockCmd(int numOfBlocks) {
        super("221809");
        this.numOfBlocks = numOfBlocks;
    }

    @Override
    protected void performCalculations() {
        voltages.clear();
        int index = rawData.indexOf("1809") + 4;
        float volt;
        for (int i = 0; i < numOfBlocks; i++) {
            // Each word is scaled by 0.1220, rounded and divided by 100, so hex "1000" (4096)
            // gives 499.712, which rounds to 500 and yields 5.00.
            volt = Math.round(Integer.parseInt(rawData.substring(index, index + 4), 16) * 0.1220F) / 100.0f;//two decimals voltage
            voltages.add(volt);
            index = index + 4;
        }
    }

    @Override
    public String getCalculatedResult() {
        return rawData;
    }

}
