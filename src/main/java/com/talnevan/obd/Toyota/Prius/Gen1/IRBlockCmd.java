/*
 * Parses internal-resistance bytes from a reply whose marker begins "41C" and appends them to the
 * inherited IRs list. The number of bytes depends on the request string held in cmd.
 */
package com.talnevan.obd.Toyota.Prius.Gen1;

import com.talnevan.obd.TalnevanBaseCmd;

public class IRBlockCmd extends TalnevanBaseCmd {

    public IRBlockCmd() {
        super("01CA1");
    }

    @Override
    protected void performCalculations() {
        // Adding 4 skips "41C" plus the next character, so the data starts after the full
        // four-character marker. A missing marker gives pos 3.
        int pos = this.rawData.indexOf("41C") + 4;
        // Request 01CE1 carries three bytes, or six hex digits, and every other request carries
        // four bytes, or eight digits.
        if (pos != 3 && this.rawData.length() >= pos + (cmd.compareToIgnoreCase("01CE1") != 0 ? 8 : 6)) {
            IRs.add(Integer.parseInt(this.rawData.substring(pos, pos + 2), 16));
            IRs.add(Integer.parseInt(this.rawData.substring(pos + 2, pos + 4), 16));
            IRs.add(Integer.parseInt(this.rawData.substring(pos + 4, pos + 6), 16));
            if (cmd.compareToIgnoreCase("01CE1") != 0) IRs.add(Integer.parseInt(this.rawData.substring(pos + 6, pos + 8), 16));
        } else {
            // When the reply is short, each expected entry is filled with 21.
            IRs.add(21);
            IRs.add(21);
            IRs.add(21);
            if (cmd.compareToIgnoreCase("01CE1") != 0) IRs.add(21);
        }
    }
}
