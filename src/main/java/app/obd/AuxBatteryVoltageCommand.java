/*
 * Sends request 2210021 and reads the auxiliary battery voltage from the four hex digits after
 * marker 621002, divided by 833; 2710 is 10000, about 12.00 volts. A short reply leaves the value
 * unset.
 */
package app.obd;

import obd.CommandRunner;

public class AuxBatteryVoltageCommand extends CommandRunner {

    public AuxBatteryVoltageCommand() {
        super("2210021");
    }


    public String getName() {
        return "aux battery voltage";
    }


    protected void performCalculations() {
        int fi = this.rawData.indexOf("621002");
        fi += 6;
        if (this.rawData.length() < fi + 4)
            return;

        float res = Integer.parseInt(this.rawData.substring(fi, fi + 4), 16) / 833.0f;
        super.setAuxVoltage(res);
    }
}
