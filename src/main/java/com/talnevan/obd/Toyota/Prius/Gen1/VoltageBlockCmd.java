/*
 * Parses 16-bit block voltages, each scaled by 1/100, from replies whose marker begins "41A".
 * Request 01AD1 yields one voltage and every other request yields two.
 */
package com.talnevan.obd.Toyota.Prius.Gen1;

import com.talnevan.obd.TalnevanBaseCmd;

public class VoltageBlockCmd extends TalnevanBaseCmd {
    public VoltageBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    public VoltageBlockCmd() {
        super("01A41");
    }

    @Override
    protected void performCalculations() {
        // Adding 4 skips the three-character prefix and one more character, so a missing marker
        // makes pos equal 3.
        int pos = this.rawData.indexOf("41A") + 4;
        if (pos != 3 && this.rawData.length() >= pos + (cmd.compareToIgnoreCase("01AD1") != 0 ? 8 : 4)) {
            // For example, "0640" is 1600, which gives 16.0.
            this.voltages.add(Integer.parseInt(this.rawData.substring(pos, pos + 4), 16) / 100.0f);
            if (cmd.compareToIgnoreCase("01AD1") != 0)
                this.voltages.add(Integer.parseInt(this.rawData.substring(pos + 4, pos + 8), 16) / 100.0f);
        } else {
            // When the reply is too short, the expected entries are filled with 17.0.
            this.voltages.add(17.0f);
            if (cmd.compareToIgnoreCase("01AD1") != 0) this.voltages.add(17.0f);
        }
    }

    @Override
    public String getName() {
        return "Internal resistance";
    }
}
