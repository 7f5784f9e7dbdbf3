/*
 * Reads one voltage per cell from the reply after marker 1809, four hex digits each; it returns
 * without changes unless the reply holds cellCount values after the marker.
 */
package app.obd;

import obd.CommandRunner;

public class BlockVoltageCommand extends CommandRunner {

    public BlockVoltageCommand(int numSensors) {
        super("221809");
        this.cellCount = numSensors;
    }

    public String getCalculatedResult() {
        return this.rawData;
    }

    public String getName() {
        return "Block voltages";
    }

    protected void performCalculations() {
        int fi = this.rawData.indexOf("1809");
        fi = fi + 4;
        if (this.rawData.length() < fi + 4 * cellCount)
            return;
        super.cellVoltages.clear();
        for (int i = 0; i < cellCount; i++) {
            float volts = Integer.parseInt(this.rawData.substring(fi, fi + 4), 16);
            // Rounding raw × 0.122 and then dividing by 100 keeps two decimals: 0BB8 is 3000,
            // which gives 366 and then 3.66.
            super.cellVoltages.add((float) Math.round(volts * 0.122f) / 100f);
            fi += 4;
        }
    }
}
