/*
 * Decodes the hex reply to the 21D0 request into one internal-resistance byte per cell, skipping
 * the 15 bytes that follow the 61D0 marker.
 */
package battery.telemetry;

import obd.CommandRunner;

public class InternalResistance extends CommandRunner {

    public InternalResistance(int cellCount) {
        super("21D0");
        this.cellCount = cellCount;
    }

    @Override
    public String getName() {
        return "Internal resistance";
    }

    @Override
    protected void performCalculations() {
        int internalResistanceStart = rawData.indexOf("61D0") + 4 + 30;
        if (rawData.length() < internalResistanceStart + this.cellCount * 2)
            return;
        internalResistances.clear();
        int pos = internalResistanceStart;
        // Each value is stored as the raw byte, so 1E becomes 30; BlockVoltagesWithTemps reads the
        // same layout starting 32 characters past D0.
        for (int i = 0; i < this.cellCount; i++) {
            int value = Integer.parseInt(rawData.substring(pos, pos + 2), 16);
            internalResistances.add(value);
            pos += 2;
        }
    }
}
