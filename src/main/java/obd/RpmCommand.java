package obd;

/**
 * Engine speed (010C): two bytes after 410C, divided by 4.
 */
public class RpmCommand extends CommandRunner {

    public RpmCommand() {
        super("010C");
    }

    protected void performCalculations() {
        int indexBlockStart = rawData.indexOf("410C") + 4;
        if (indexBlockStart == 3 || rawData.length() < indexBlockStart + 4) {
            setVehicleSpeed(0);
            return;
        }
        // 410C1AF8 gives 0x1AF8 = 6904, / 4 = 1726 rpm.
        setVehicleSpeed(Integer.parseInt(rawData.substring(indexBlockStart, indexBlockStart + 4), 16) / 4);
    }

    public String getName() {
        return "Engine speed";
    }
}
