package app.obd;

import obd.CommandRunner;

public class PackCurrentCommand extends CommandRunner {

    public PackCurrentCommand() {
        super("221F5B1");
    }


    public String getName() {
        return "Internal resistance";
    }


    /**
     * Reads one byte after the marker. Without the marker fi is 3, and nothing is read.
     */
    protected void performCalculations() {
        int fi = this.rawData.indexOf("1F5B");
        fi = fi + 4;
        if (fi == 3 || this.rawData.length() < fi + 2)
            return;
        // Example: 0x80 = 128 → about 50.2.
        float current = Integer.parseInt(this.rawData.substring(fi, fi + 2), 16) * 0.3922f;
        super.setPackCurrent(current);
    }
}
