/*
 * Parses per-cell values after marker 181B, two hex digits each, integer-divided by 10 so 0F (15)
 * becomes 1; replies shorter than cellCount values keep the earlier list.
 */
package app.obd;

import obd.CommandRunner;

public class CellTrimCommand extends CommandRunner {

    public CellTrimCommand(int numCells) {
        super("22181B");
        super.cellCount = numCells;
    }

    public String getName() {
        return "Internal resistance";
    }

    protected void performCalculations() {
        int fi = this.rawData.indexOf("181B");
        fi = fi + 4;
        if (this.rawData.length() < fi + 2 * cellCount)
            return;
        super.cellValues.clear();

        for (int i = 0; i < cellCount; i++) {
            int trim = Integer.parseInt(this.rawData.substring(fi, fi + 2), 16) / 10;

            super.cellValues.add(trim);
            fi += 2;
        }
    }
}
