/*
 * Reads one two-hex-digit value per cell after marker 182F and stores it integer-divided by 10, so
 * 7B (123) becomes 12; a reply too short for cellCount values leaves the list as it was.
 */
package app.obd;

import obd.CommandRunner;

public class CellBalanceCommand extends CommandRunner {

    public CellBalanceCommand(int numCells) {
        super("22182F");
        super.cellCount = numCells;
    }

    public String getName() {
        return "Internal resistance";
    }

    protected void performCalculations() {
        int fi = this.rawData.indexOf("182F");
        fi = fi + 4;
        if (this.rawData.length() < fi + 2 * cellCount)
            return;
        super.cellValues.clear();

        for (int i = 0; i < cellCount; i++) {
            int val = Integer.parseInt(this.rawData.substring(fi, fi + 2), 16) / 10;

            super.cellValues.add(val);
            fi += 2;
        }
    }
}
