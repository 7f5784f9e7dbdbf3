/*
 * Reads one two-hex-digit value per cell after marker 1813 and stores it unscaled, so 7B is stored
 * as 123; the list is cleared and refilled only when the reply holds all cellCount values.
 */
package app.obd;

import obd.CommandRunner;

public class CellResistanceCommand extends CommandRunner {

    public CellResistanceCommand(int numCells) {
        super("221813");
        this.cellCount = numCells;
    }

    public String getName() {
        return "Internal resistance";
    }

    protected void performCalculations() {
        int fi = this.rawData.indexOf("1813");
        fi = fi + 4;
        if (this.rawData.length() < fi + 2 * cellCount)
            return;
        super.cellValues.clear();

        for (int i = 0; i < cellCount; i++) {
            int resistance = Integer.parseInt(this.rawData.substring(fi, fi + 2), 16);

            super.cellValues.add(resistance);
            fi += 2;
        }
    }
}
