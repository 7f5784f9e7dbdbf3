/*
 * Reads one 4-digit hex voltage per block after the 6181 marker into cellVoltages; each reading is
 * scaled by 0.122 and rounded to hundredths.
 */
package gen3;

import obd.CommandRunner;

/**
 * Gen3 block voltages (2181), one 4-digit reading per block.
 */
public class Gen3BlockVoltagesCommand extends CommandRunner {

    public Gen3BlockVoltagesCommand(int numOfBlocks) {
        super("2181");
        this.cellCount = numOfBlocks;
    }

    protected void performCalculations() {
        // Cleared first so that a repeated run replaces the readings instead of appending to them.
        cellVoltages.clear();
        int startIndex = rawData.indexOf("6181") + 4;
        for (int i = 0; i < cellCount; ++i) {
            // 0x2710 gives 1220 after rounding, which gives 12.20.
            cellVoltages.add((float) Math.round(Integer.parseInt(rawData.substring(startIndex, startIndex + 4), 16) * 0.122f) / 100f);
            startIndex += 4;
        }
    }

    public String getCalculatedResult() {
        return rawData;
    }

    public String getName() {
        return "Block voltages";
    }
}
