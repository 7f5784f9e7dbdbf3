/*
 * Copies one 2-digit hex byte per block, starting after the 6195 marker, into cellValues as an
 * unscaled integer, e.g. 1F gives 31.
 */
package gen3;

import obd.CommandRunner;

/**
 * Gen3 internal resistance (2195), one raw byte per block.
 */
public class Gen3ResistanceCommand extends CommandRunner {

    public Gen3ResistanceCommand(int numOfBlocks) {
        super("2195");
        this.cellCount = numOfBlocks;
    }

    protected void performCalculations() {
        // Emptied first, so each run holds exactly cellCount entries when the reply is long
        // enough.
        cellValues.clear();
        int startIndex = rawData.indexOf("6195") + 4;
        for (int i = 0; i < cellCount; ++i) {
            cellValues.add(Integer.parseInt(rawData.substring(startIndex, startIndex + 2), 16));
            startIndex += 2;
        }
    }

    public String getName() {
        return "Internal resistance";
    }
}
