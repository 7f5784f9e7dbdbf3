/*
 * Decodes one combined reply to request 21CED0CF that holds three segments, marked 61CE, D0 and
 * CF. SOC, current and the first 17 block voltages come from the 61CE segment, internal
 * resistances from the D0 segment, and blocks beyond 17, charge control, delta SOC and three
 * temperatures from the CF segment. Each segment is located with indexOf, starting after the
 * previous one. Any read past the end of rawData is caught and empties the three lists, but SOC,
 * current, charge control and delta SOC values already set by that point are kept.
 */
package com.talnevan.obd.Toyota.Prius.Gen2;

import com.talnevan.obd.TalnevanBaseCmd;

public class AllInOneBlockCmd extends TalnevanBaseCmd {
    private boolean m_bMetric = false;


    public AllInOneBlockCmd(int numOfBlocks, boolean m_bMetric) {
        super("21CED0CF");
        this.numOfBlocks = numOfBlocks;
        this.m_bMetric = m_bMetric;
    }

    public AllInOneBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    @Override
    protected void performCalculations() {
        int blockVoltagePos;
        int IRPos;
        int temperaturePos;
        int oneWiresPos;

        voltages.clear();
        IRs.clear();
        temperatures.clear();

        blockVoltagePos = rawData.indexOf("61CE") + 4;
        // The 61CE segment holds at most 17 four-digit voltages, so the search for D0 starts after
        // at most 17 * 4 digits.
        int pos = blockVoltagePos + numOfBlocks * 4;
        if (numOfBlocks > 17) pos = blockVoltagePos + 17 * 4;

        IRPos = rawData.indexOf("D0", pos) + 2;
        temperaturePos = IRPos + numOfBlocks * 2;
        oneWiresPos = rawData.indexOf("CF", temperaturePos) + 2;

        try {
            super.setSOC(Integer.parseInt(rawData.substring(blockVoltagePos, blockVoltagePos + 2), 16) / 2.0f);
            // A 16-bit value is offset by 327.68, so 0x8000 (32768) maps to 0.
            super.setAmp(Integer.parseInt(rawData.substring(blockVoltagePos + 2, blockVoltagePos + 6), 16) / 100.0f - 327.68f);

            // Indices from 17 upward skip the voltage read but still read an IR byte. Each IR byte
            // is taken 30 hex digits past the start of the D0 data.
            for (int i = 0; i < this.numOfBlocks; i++) {
                if (i < 17) {
                    // blockVoltagePos has already been moved past SOC and current by adding 6, so
                    // the voltage words start right after them.
                    voltages.add(Math.round(Integer.parseInt(rawData.substring(blockVoltagePos + 6, blockVoltagePos + 6 + 4), 16)) / 100.0f - 327.68f);
                    blockVoltagePos += 4;
                }

                this.IRs.add(Integer.parseInt(this.rawData.substring(IRPos + 30, IRPos + 30 + 2), 16));
                IRPos += 2;
            }

            // Voltages for blocks 18 and above come from the start of the CF segment, and
            // oneWiresPos ends up just after them.
            if (numOfBlocks > 17) {
                int i = 0;
                while (i < (numOfBlocks - 17)) {
                    voltages.add(Math.round(Integer.parseInt(rawData.substring(oneWiresPos, oneWiresPos + 4), 16)) / 100.0f - 327.68f);
                    oneWiresPos += 4;
                    i += 1;
                }
            }

            // The offsets below are relative to that moved position. The byte at +8 is halved,
            // offset by 64 and multiplied by 1.34, so 0x90 (144) gives (72 - 64) * 1.34 = 10.72.
            super.setChargeCtl(((Integer.parseInt(rawData.substring(oneWiresPos + 8, oneWiresPos + 10), 16) / 2.0f) - 64f) * 1.34f);
            super.setDeltaSOC((Integer.parseInt(rawData.substring(oneWiresPos + 12, oneWiresPos + 14), 16) * 0.01f));

            for (int j = 0; j < 3; j += 1) {
                int temperature = Integer.parseInt(rawData.substring(oneWiresPos + 20, oneWiresPos + 24), 16);
                oneWiresPos += 4;
                // For example, raw 31250 gives 562.5 - 557.82 = 4.68. Metric mode then treats that
                // value as Fahrenheit and converts it to Celsius.
                float fTemperature = temperature * 0.018f - 557.82f;
                if (m_bMetric) fTemperature = (fTemperature - 32) * 5 / 9;

                temperatures.add(fTemperature);
            }
        } catch (IndexOutOfBoundsException ignored) {
            voltages.clear();
            IRs.clear();
            temperatures.clear();
        }

    }

    @Override
    public String getName() {
        return "Block voltages";
    }

    @Override
    public String getCalculatedResult() {
        // Returns the unparsed reply instead of a computed string.
        return rawData;
    }
}
