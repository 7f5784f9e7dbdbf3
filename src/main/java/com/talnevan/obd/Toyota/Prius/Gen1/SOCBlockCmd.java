package com.talnevan.obd.Toyota.Prius.Gen1;

import com.talnevan.obd.TalnevanBaseCmd;

public class SOCBlockCmd extends TalnevanBaseCmd {
    public SOCBlockCmd(TalnevanBaseCmd cmd) {
        super(cmd);
    }

    public SOCBlockCmd() {
        super("01911");
    }

    @Override
    protected void performCalculations() {
        // pos 3 means the header is absent, and SOC falls back to 0.
        int pos = rawData.indexOf("4191") + 4;
        if (pos != 3 && rawData.length() >= pos + 2)
            super.setSOC(Integer.parseInt(rawData.substring(pos, pos + 2), 16) / 2.0f);
        else super.setSOC(0.0f);
    }

    @Override
    public String getName() {
        return "Internal resistance";
    }
}
