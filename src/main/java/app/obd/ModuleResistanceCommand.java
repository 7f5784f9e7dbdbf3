/*
 * Reads two four-digit hex values after marker 1807, each divided by 100 minus 327.68, as low then
 * high module resistance; 8000 gives 0 and 8064 gives 1.00. Both are skipped when fewer than eight
 * digits follow.
 */
package app.obd;

import obd.CommandRunner;

public class ModuleResistanceCommand extends CommandRunner {

    public ModuleResistanceCommand() {
        super("2218071");
    }


    public String getName() {
        return "Internal resistance";
    }


    protected void performCalculations() {
        int fi = this.rawData.indexOf("1807");
        fi = fi + 4;
        if (this.rawData.length() < fi + 8)
            return;
        float volts = Integer.parseInt(this.rawData.substring(fi, fi + 4), 16) / 100.0f - 327.68f;

        super.setModuleResistanceLow(volts);
        volts = Integer.parseInt(this.rawData.substring(fi + 4, fi + 8), 16) / 100.0f - 327.68f;

        super.setModuleResistanceHigh(volts);
    }
}
