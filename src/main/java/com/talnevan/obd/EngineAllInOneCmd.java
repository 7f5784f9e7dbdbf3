/*
 * Sends the combined request "010C0D" and decodes both RPM and speed from one reply.
 * performCalculations finds the "410C" header and reads the next four hex characters, divided by
 * 4, as RPM. It then looks for "0D" after that field and reads two hex characters as speed, scaled
 * by 0.625 unless metric. A missing marker or a cut-short reply sets both values to zero.
 */
package com.talnevan.obd;

public class EngineAllInOneCmd extends TalnevanBaseCmd {
    /**
     * When true the raw speed byte is kept as it is; when false it is multiplied by 0.625.
     */
    boolean m_bMetric = false;

    public EngineAllInOneCmd(TalnevanBaseCmd other) {
        super(other);
    }

    public EngineAllInOneCmd(boolean bUnit) {
        super("010C0D");
        m_bMetric = bUnit;
    }

    @Override
    protected void performCalculations() {
        String command = "410C";
        int indexBlockStart = rawData.indexOf(command) + 4;
        // indexOf returns -1 when "410C" is absent, and -1 + 4 = 3.
        if (indexBlockStart == 3 ) {
            super.setRPM(0);
            super.setSpeed(0.0f);
            return;
        }

        command = "0D";
        // The search starts after the four RPM characters, so an "0D" inside the RPM value is not
        // taken as the speed marker.
        int indexSpeedStart = rawData.indexOf(command, indexBlockStart + 4);
        if (indexSpeedStart == -1) {
            super.setRPM(0);
            super.setSpeed(0.0f);
            return;
        } else {
            indexSpeedStart += 2;
        }

        int speed = 0;
        try {
            // Example: "410C1AF80D32" gives 0x1AF8 = 6904, divided by 4 is 1726 RPM. Speed is 0x32
            // = 50, or 31.25 when not metric.
            super.setRPM(Integer.parseInt(rawData.substring(indexBlockStart, indexBlockStart + 4), 16) / 4);
            speed = Integer.parseInt(rawData.substring(indexSpeedStart, indexSpeedStart + 2), 16);
            super.setSpeed(speed * (m_bMetric ? 1.0f : 0.625f));
        } catch (IndexOutOfBoundsException ioe) {
            super.setRPM(0);
            super.setSpeed(0.0f);
        }

    }

    @Override
    public String getName() {
        return "Vehicle speed";
    }
}
