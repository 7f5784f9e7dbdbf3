/*
 * Requests "010C" and sets RPM from the four hex characters after "410C", divided by 4. The value
 * is zero when the header is missing or too few characters follow it.
 */
package com.talnevan.obd;

public class RPMBlockCmd extends TalnevanBaseCmd {
    boolean m_bMetric = false;

    public RPMBlockCmd() {
        super("010C");
    }

    public RPMBlockCmd(TalnevanBaseCmd other) {
        super(other);
    }

    @Override
    protected void performCalculations() {
        String command = "410C";
        // A result of 3 means indexOf returned -1.
        int indexBlockStart = rawData.indexOf(command) + 4;

        // RPM value is two bytes (four hex chars)
        if (indexBlockStart == 3 || rawData.length() < indexBlockStart + 4) {
            super.setRPM(0);
            return;
        }

        // Example: "410C0BB8" gives 0x0BB8 = 3000, divided by 4 is 750 RPM.
        super.setRPM(Integer.parseInt(rawData.substring(indexBlockStart, indexBlockStart + 4), 16) / 4);
    }

    @Override
    public String getName() {
        return "Engine RPM";
    }
}
