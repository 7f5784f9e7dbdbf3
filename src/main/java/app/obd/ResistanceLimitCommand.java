package app.obd;

import obd.CommandRunner;

public class ResistanceLimitCommand extends CommandRunner {

    public ResistanceLimitCommand() {
        super("22180D1");
    }


    public String getName() {
        return "Internal resistance";
    }


    /**
     * A response that is too short or lacks the marker (fi 3) leaves the previous limit unchanged.
     */
    protected void performCalculations() {
        int fi = this.rawData.indexOf("180D");
        fi = fi + 4;
        if (fi == 3 || this.rawData.length() < fi + 2)
            return;
        // Halves one byte. Example: 0x50 = 80 → 40.0.
        float limit = Integer.parseInt(this.rawData.substring(fi, fi + 2), 16) / 2.0f;

        super.setResistanceLimit(limit);
    }
}
