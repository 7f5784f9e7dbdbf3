/*
 * Reads four hex digits starting 12 characters after marker 1F9A and stores a tenth of them as
 * pack resistance.
 */
package app.obd;

import obd.CommandRunner;

public class PackResistanceCommand extends CommandRunner {

    public PackResistanceCommand() {
        super("221F9A2");
    }

    public String getName() {
        return "Internal resistance";
    }

    protected void performCalculations() {
        int fi = this.rawData.indexOf("1F9A");
        fi = fi + 12;
        if (this.rawData.length() < fi + 4) {
            return;
        }
        int res = Integer.parseInt(this.rawData.substring(fi, fi + 4), 16);
        // Values from 16385 to 49151 lose 32768 and values from 49152 up lose 65536, so 8010 gives
        // 1.6 and FFF6 gives −1.0.
        if (res > 16384 && res < 49152) {
            res = res - 32768;
        } else if (res >= 49152) {
            res = res - 65536;
        }

        super.setPackResistance(res / 10.0f);
    }
}
