/*
 * Reads a per-cell voltage list after marker 1816, four hex digits per cell, and skips the update
 * unless the reply is long enough for cellCount values.
 */
package app.obd;

import obd.CommandRunner;

public class BlockVoltageScaledCommand extends CommandRunner {

    public BlockVoltageScaledCommand(int numSensors) {
        super("221816");
        this.cellCount = numSensors;
    }

    public String getCalculatedResult() {
        return this.rawData;
    }

    public String getName() {
        return "Block voltages";
    }

    protected void performCalculations() {
        int fi = this.rawData.indexOf("1816");
        fi = fi + 4;
        if (this.rawData.length() < fi + 4 * cellCount)
            return;
        super.cellVoltages.clear();
        for (int i = 0; i < cellCount; i++) {
            float volts = Integer.parseInt(this.rawData.substring(fi, fi + 4), 16);
            // Raw × 0.76 is rounded and then divided by 10000, keeping four decimals: FFFF is
            // 65535, which gives 49807 and then 4.9807.
            super.cellVoltages.add((float) Math.round(volts * 0.76f) / 10000f);
            fi += 4;
        }
    }
}
