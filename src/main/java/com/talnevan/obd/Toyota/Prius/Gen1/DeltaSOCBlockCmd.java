/*
 * Sends 01BC1 and stores half the single reply byte after marker 41BC as the delta SOC. When the
 * marker is missing or the reply is too short, the value is 0.
 */
package com.talnevan.obd.Toyota.Prius.Gen1;

import com.talnevan.obd.TalnevanBaseCmd;

public class DeltaSOCBlockCmd extends TalnevanBaseCmd {
    public DeltaSOCBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    public DeltaSOCBlockCmd() {
        super("01BC1");
    }

    @Override
    protected void performCalculations() {
        int pos = rawData.indexOf("41BC") + 4;
        // A pos of 3 means indexOf found nothing.
        if (pos != 3 && rawData.length() >= pos + 2)
            super.setDeltaSOC(Integer.parseInt(rawData.substring(pos, pos + 2), 16) / 2.0f);
        else setDeltaSOC(0.0f);
    }

    @Override
    public String getName() {
        return "Internal resistance";
    }
}
