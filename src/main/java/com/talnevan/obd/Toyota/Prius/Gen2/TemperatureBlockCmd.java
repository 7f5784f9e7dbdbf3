/*
 * Parses the 61CF reply to request 21CF. It first reads the extra voltages for blocks above 17,
 * then charge control and delta SOC at fixed offsets after them, then three 16-bit temperatures.
 * The layout and scaling match the CF segment in AllInOneBlockCmd. The constructor that copies
 * another command leaves m_bMetric false, so that instance never converts to Celsius.
 */
package com.talnevan.obd.Toyota.Prius.Gen2;

import com.talnevan.obd.TalnevanBaseCmd;

public class TemperatureBlockCmd extends TalnevanBaseCmd {
    boolean m_bMetric = false;

    public TemperatureBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    public TemperatureBlockCmd(boolean _m_bMetric, int numOfBlocks) {
        super("21CF");
        this.m_bMetric = _m_bMetric;
        this.numOfBlocks = numOfBlocks;
    }

    @Override
    protected void performCalculations() {
        int oneWiresPos;

        temperatures.clear();
        voltages.clear();

        int pos = this.rawData.indexOf("61CF") + 4;
        oneWiresPos = pos;

        // With 17 blocks or fewer no voltages are read, and oneWiresPos stays at the start of the
        // data.
        if (numOfBlocks > 17)
            for (int i = 0; i < numOfBlocks - 17; i++) {
                voltages.add(Math.round(Integer.parseInt(rawData.substring(oneWiresPos, oneWiresPos + 4), 16)) / 100.0f - 327.68f);
                oneWiresPos += 4;
            }

        // The byte at +8 becomes (raw / 2 - 64) * 1.34, and the byte at +12 becomes delta SOC at
        // 0.01 per count.
        super.setChargeCtl(((Integer.parseInt(rawData.substring(oneWiresPos + 8, oneWiresPos + 10), 16) / 2.0f) - 64f) * 1.34f);
        super.setDeltaSOC(Integer.parseInt(rawData.substring(oneWiresPos + 12, oneWiresPos + 14), 16) * 0.01f);

        for (int j = 0; j < 3; j += 1) {
            int temperature = Integer.parseInt(rawData.substring(oneWiresPos + 20, oneWiresPos + 24), 16);
            oneWiresPos += 4;
            // For example, raw 31250 gives 4.68 before the optional Fahrenheit-to-Celsius step.
            float fTemperature = temperature * 0.018f - 557.82f;
            if (m_bMetric) fTemperature = (fTemperature - 32) * 5 / 9;

            temperatures.add(fTemperature);
        }
    }

    @Override
    public String getName() {
        return "Block temperature";
    }

    @Override
    public String getCalculatedResult() {
        return rawData;
    }
}
