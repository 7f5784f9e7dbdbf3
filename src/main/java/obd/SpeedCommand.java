/*
 * Turns a vehicle speed reply into the wheel speed, or zero when no full hex byte follows 410D.
 */
package obd;

/**
 * Vehicle speed (010D): one byte after 410D in km/h, times 0.625 unless metric.
 */
public class SpeedCommand extends CommandRunner {

    private final boolean metric;

    public SpeedCommand(boolean metric) {
        super("010D");
        this.metric = metric;
    }

    protected void performCalculations() {
        int indexSpeedStart = rawData.indexOf("410D") + 4;
        // A missing 410D gives -1 + 4 = 3; 410D3C reads 0x3C = 60, or 60 * 0.625 = 37.5 when not
        // metric.
        if (indexSpeedStart == 3 || rawData.length() < indexSpeedStart + 2) {
            setWheelSpeed(0.0f);
            return;
        }
        setWheelSpeed(Integer.parseInt(rawData.substring(indexSpeedStart, indexSpeedStart + 2), 16) * (metric ? 1.0f : 0.625f));
    }

    public String getName() {
        return "Vehicle speed";
    }
}
