/*
 * Reads the four hex digits after marker 1F0C, divides them by 4 with integer division and stores
 * the result through setVehicleSpeed; 0190 (400) gives 100.
 */
package app.obd;

import obd.CommandRunner;

public class EngineRpmCommand extends CommandRunner {
    boolean enabled = false;

    public EngineRpmCommand() {
        super("221F0C1");
    }


    public String getName() {
        return "Vehicle speed";
    }


    protected void performCalculations() {
        int fi = this.rawData.indexOf("1F0C");
        fi = fi + 4;
        if (this.rawData.length() < fi + 4)
            return;
        int speed = Integer.parseInt(this.rawData.substring(fi, fi + 4), 16) / 4;
        super.setVehicleSpeed(speed);
    }
}
