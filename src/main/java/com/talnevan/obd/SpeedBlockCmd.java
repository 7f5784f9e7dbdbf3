/*
 * Requests "010D" and reads the byte after "410D" as speed. The byte is kept as it is in metric
 * mode and scaled by 0.625 otherwise. The speed is 0 when the header is missing or fewer than two
 * characters follow it.
 */
package com.talnevan.obd;

public class SpeedBlockCmd extends TalnevanBaseCmd {
    boolean m_bMetric = false;

    public SpeedBlockCmd(TalnevanBaseCmd other) {
        super(other);
    }

    public SpeedBlockCmd(boolean bUnit) {
        super("010D");
        m_bMetric = bUnit;
    }

    @Override
    protected void performCalculations() {
        String command = "410D";
        int indexSpeedStart = rawData.indexOf(command) + 4;
        // A start of 3 means indexOf returned -1.
        if (indexSpeedStart == 3 || rawData.length() < indexSpeedStart + 2) {
            super.setSpeed(0.0f);
            return;
        }

        int speed = Integer.parseInt(rawData.substring(indexSpeedStart, indexSpeedStart + 2), 16);
        // Example: "410D64" gives 0x64 = 100, so 100.0 in metric mode or 62.5 otherwise.
        super.setSpeed(speed * (m_bMetric ? 1.0f : 0.625f));
    }

    @Override
    public String getName() {
        return "Vehicle speed";
    }
}
