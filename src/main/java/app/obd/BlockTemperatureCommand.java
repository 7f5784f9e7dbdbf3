/*
 * Parses block temperatures that follow marker 1814 in the reply, each four hex digits scaled by
 * 0.007 minus 58 and converted when metric is set. A reply too short for the checked block count
 * leaves the previous list untouched.
 */
package app.obd;

import obd.CommandRunner;

public class BlockTemperatureCommand extends CommandRunner {
    /** The metric setting: the reply holds °F, turned into °C when it is set. */
    private boolean metric;

    public BlockTemperatureCommand(int numSensors, boolean metric) {

        super("2218143");
        this.cellCount = numSensors;
        this.metric = metric;
    }

    public String getCalculatedResult() {
        return this.rawData;
    }

    public String getName() {
        return "Block temperature";
    }

    protected void performCalculations() {
        int fi = this.rawData.indexOf("1814");
        fi = fi + 4; //each value has 4 hex digits
        int bs;

        if (cellCount > 39) {
            bs = 6;
        } else {
            bs = 3;
        }

        if (this.rawData.length() < fi + 4 * bs)
            return;
        super.temperatures.clear();
        for (int i = 0; i < bs; i++) {
            // For example 2710 is 10000, giving 70 − 58 = 12, and with metric set (12 − 32) × 5 /
            // 9 ≈ −11.1.
            float temp = Integer.parseInt(this.rawData.substring(fi, fi + 4), 16) * 0.007f - 58;
            if (metric) {
                temp = (temp - 32) * 5 / 9;
            }
            super.temperatures.add(temp);
            fi += 4;

            if (cellCount > 39) {
                i++;
            }
        }
    }
}
