package app.obd;

import obd.CommandRunner;

public class WheelSpeedCommand extends CommandRunner {
    boolean metric;

    public WheelSpeedCommand(boolean metric) {
        super("221F0D1");
        this.metric = metric;
    }


    public String getName() {
        return "Vehicle speed";
    }


    /**
     * Reads one byte after the marker. Without the marker fi is 3, and nothing is read.
     */
    protected void performCalculations() {
        int fi = this.rawData.indexOf("1F0D");
        fi = fi + 4;
        if (fi == 3 || this.rawData.length() < fi + 2)
            return;
        int speed = Integer.parseInt(this.rawData.substring(fi, fi + 2), 16);

        // Non-metric scales by 0.625. Example: 100 → 62.5.
        super.setWheelSpeed(speed * (metric ? 1 : 0.625f));
    }
}
