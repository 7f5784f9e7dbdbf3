/*
 * Reads three one-byte temperatures after marker 41D0 from request 01D01 into the inherited
 * temperatures list. The list is cleared on every parse.
 */
package com.talnevan.obd.Toyota.Prius.Gen1;

import com.talnevan.obd.TalnevanBaseCmd;

public class TemperatureBlockCmd extends TalnevanBaseCmd {
    boolean m_bMetric = false;

    public TemperatureBlockCmd(boolean m_bMetric) {
        super("01D01");
        this.m_bMetric = m_bMetric;
    }

    @Override
    protected void performCalculations() {
        temperatures.clear();
        int pos = this.rawData.indexOf("41D0") + 4;
        if (pos != 3 && this.rawData.length() >= pos + 6) {
            for (int i = 0; i < 3; i++) {
                // pos advances two hex digits per sensor, so the three readings are consecutive
                // bytes.
                int temperature = Integer.parseInt(this.rawData.substring(pos, pos + 2), 16);
                pos += 2;
                float fTemperature;

                // Each byte is offset by 40. For example, 0x5A (90) gives 50 in metric mode and 90
                // * 1.8 - 40 = 122 otherwise.
                if (m_bMetric) fTemperature = temperature - 40;
                else fTemperature = temperature * 1.8f - 40;

                temperatures.add(fTemperature);
            }
        } else {
            // A short reply or a missing marker yields three zero readings.
            temperatures.add(0.0f);
            temperatures.add(0.0f);
            temperatures.add(0.0f);
        }
    }
}
