package obd;

/**
 * Engine speed and vehicle speed in one request (010C0D): 410C + two bytes of rpm, then 0D + one
 * byte of km/h (times 0.625 unless metric).
 */
public class EngineCommand extends CommandRunner {

    private final boolean metric;

    public EngineCommand(boolean metric) {
        super("010C0D");
        this.metric = metric;
    }

    protected void performCalculations() {
        int indexBlockStart = rawData.indexOf("410C") + 4;
        // The speed PID is searched past the rpm digits, so a 0D inside them is not taken.
        int indexSpeedStart = indexBlockStart == 3 ? -1 : rawData.indexOf("0D", indexBlockStart + 4);
        if (indexSpeedStart == -1 || rawData.length() < indexSpeedStart + 4) {
            setVehicleSpeed(0);
            setWheelSpeed(0.0f);
            return;
        }
        setVehicleSpeed(Integer.parseInt(rawData.substring(indexBlockStart, indexBlockStart + 4), 16) / 4);
        setWheelSpeed(Integer.parseInt(rawData.substring(indexSpeedStart + 2, indexSpeedStart + 4), 16) * (metric ? 1.0f : 0.625f));
    }

    public String getName() {
        return "Vehicle speed";
    }
}
