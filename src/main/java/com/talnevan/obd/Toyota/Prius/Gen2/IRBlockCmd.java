/*
 * Reads one internal-resistance byte per block from the reply to request 21D0.
 */
package com.talnevan.obd.Toyota.Prius.Gen2;

import com.talnevan.obd.TalnevanBaseCmd;

public class IRBlockCmd extends TalnevanBaseCmd {

    public IRBlockCmd(int _numOfBlocks) {
        super("21D0");
        numOfBlocks = _numOfBlocks;
    }

    @Override
    protected void performCalculations() {
        IRs.clear();

        // The data begins 34 characters past the start of 61D0: four characters of marker and 30
        // more digits. A reply that is too short makes substring throw, and nothing here catches
        // it.
        int irPos = this.rawData.indexOf("61D0") + 34;

        for (int i = 0; i < this.numOfBlocks; i++) {
            this.IRs.add(Integer.parseInt(this.rawData.substring(irPos, irPos + 2), 16));
            irPos += 2;
        }
    }

    public IRBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    @Override
    public String getName() {
        return "Internal resistance";
    }
}
