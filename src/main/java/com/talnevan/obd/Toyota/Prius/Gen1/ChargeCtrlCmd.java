/*
 * Sends 01CA1 and derives a charge control value from one reply byte, falling back to 35 when the
 * reply is short.
 */
package com.talnevan.obd.Toyota.Prius.Gen1;

import com.talnevan.obd.TalnevanBaseCmd;

public class ChargeCtrlCmd extends TalnevanBaseCmd {

    public ChargeCtrlCmd() {
        super("01CA1");
    }

    @Override
    protected void performCalculations() {
        // Adding 6 skips the four marker characters plus one byte, so a missing marker gives pos
        // 5.
        int pos = rawData.indexOf("41CA") + 6;
        if (pos != 5 && rawData.length() >= pos + 2)
            super.setChargeCtl(Integer.parseInt(rawData.substring(pos, pos + 2), 16)*0.214f);
        else super.setChargeCtl(35.0f);    }

}
