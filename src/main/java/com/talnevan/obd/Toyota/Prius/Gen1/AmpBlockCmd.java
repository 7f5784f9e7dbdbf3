/*
 * Sends request 01A31 and turns the hex reply after marker 41A3 into a current value that the base
 * command stores.
 */
package com.talnevan.obd.Toyota.Prius.Gen1;

import com.talnevan.obd.TalnevanBaseCmd;

public class AmpBlockCmd extends TalnevanBaseCmd {
    public AmpBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    public AmpBlockCmd() {
        super("01A31");
    }

    @Override
    protected void performCalculations() {
        int pos = rawData.indexOf("41A3") + 4;
        // A missing marker leaves pos at 3, because indexOf returns -1 and 4 is added. Four hex
        // digits must follow the marker, otherwise the current is set to 0.
        if (pos != 3 && rawData.length() >= pos + 4)
            super.setAmp(Integer.parseInt(rawData.substring(pos, pos + 4), 16) / 100.0f - 128.0f);
        else super.setAmp(0.0f);
    }

    @Override
    public String getName() {
        return "AmpBlockCmd";
    }
}
