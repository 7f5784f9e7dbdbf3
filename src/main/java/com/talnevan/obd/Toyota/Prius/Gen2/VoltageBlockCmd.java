/*
 * Parses the 61CE reply to request 21CE into SOC, current and up to 17 block voltages. Counts
 * above 17 are read by TemperatureBlockCmd or AllInOneBlockCmd instead.
 */
package com.talnevan.obd.Toyota.Prius.Gen2;

import com.talnevan.obd.TalnevanBaseCmd;

public class VoltageBlockCmd extends TalnevanBaseCmd {

    public VoltageBlockCmd(int _numOfBlocks) {
        super("21CE");
        numOfBlocks = _numOfBlocks;
    }

    @Override
    protected void performCalculations() {
        voltages.clear();

        int pos = this.rawData.indexOf("61CE") + 4;
        // SOC is the first byte halved, so 0xC8 (200) gives 100.
        super.setSOC(Integer.parseInt(rawData.substring(pos, pos + 2), 16) / 2.0f);
        super.setAmp(Integer.parseInt(rawData.substring(pos + 2, pos + 6), 16) / 100.0f - 327.68f);

        for (int i = 0; i < this.numOfBlocks; i++) {
            // Loop passes from 17 upward add nothing, which caps the list at 17 entries.
            if (i < 17) {
                // Each voltage is a 16-bit word minus 327.68 after scaling, so 0x8640 (34368)
                // gives 343.68 - 327.68 = 16.0.
                voltages.add(Math.round(Integer.parseInt(rawData.substring(pos + 6, pos + 6 + 4), 16)) / 100.0f - 327.68f);
                pos += 4;
            }
        }
    }

    public VoltageBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    @Override
    public String getName() {
        return "Block voltages";
    }

    @Override
    public String getCalculatedResult() {
        return rawData;
    }
}
