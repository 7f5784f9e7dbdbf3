/*
 * Converts three readings after the 6187 marker, each as raw * 0.00703 - 58 in F, then to C when
 * metric is set; 0x2710 gives 12.3 F, or about -10.9 C.
 */
package gen3;

import obd.CommandRunner;

/**
 * Gen3 pack temperatures (2187): two bytes skipped, then three 4-digit readings in F.
 */
public class Gen3TemperatureCommand extends CommandRunner {

    private final boolean metric;

    public Gen3TemperatureCommand(boolean metric) {
        super("2187");
        this.metric = metric;
    }

    protected void performCalculations() {
        // Cleared so that each run yields exactly three entries.
        temperatures.clear();
        int startIndex = rawData.indexOf("6187") + 8;
        for (int i = 0; i < 3; ++i) {
            float temp = Integer.parseInt(rawData.substring(startIndex, startIndex + 4), 16) * 0.00703f - 58;
            temperatures.add(metric ? (temp - 32) * 5f / 9f : temp);
            startIndex += 4;
        }
    }

    public String getCalculatedResult() {
        return rawData;
    }

    public String getName() {
        return "Block temperature";
    }
}
