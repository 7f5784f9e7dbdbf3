/*
 * Parses one reply carrying five sections into SOC, block voltages, resistance bytes, three
 * temperatures and the current, charge-control and delta-SOC slots. If any slice runs past the end
 * of the reply, the three lists are emptied again, but any scalar values already set keep their
 * new values.
 */
package gen3;

import obd.CommandRunner;

/**
 * Gen3 combined request (210181958798): SOC (2101), block voltages (2181), internal resistance
 * (2195), temperatures (2187), then current, charge control and delta SOC (2198). Each marker is
 * searched from the end of the previous section.
 */
public class Gen3CombinedCommand extends CommandRunner {

    private final boolean metric;

    public Gen3CombinedCommand(int numOfBlocks, boolean metric) {
        super("210181958798");
        this.cellCount = numOfBlocks;
        this.metric = metric;
    }

    protected void performCalculations() {
        cellVoltages.clear();
        cellValues.clear();
        temperatures.clear();

        int startIndex = rawData.indexOf("6101") + 4;
        int endIndex = startIndex + 44;
        int startIndex2 = rawData.indexOf("81", endIndex) + 2;
        // With 14 blocks the voltage section is taken as 14 * 4 + 8 = 64 digits, so the 95 search
        // starts past it; above 17 blocks the length is fixed at 68.
        int endIndex2 = cellCount > 17 ? startIndex2 + 68 : startIndex2 + cellCount * 4 + 8;
        int startIndex3 = rawData.indexOf("95", endIndex2) + 2;
        int endIndex3 = startIndex3 + cellCount * 2;
        // Adding 6 passes the 2-digit marker and four more digits before the first temperature.
        int startIndex4 = rawData.indexOf("87", endIndex3) + 6;
        // The 98 search starts past the three 4-digit temperatures.
        int startIndex5 = rawData.indexOf("98", startIndex4 + 12) + 2;
        try {
            // The two digits just before endIndex hold SOC, e.g. 0xFF gives 255 * 0.3922 = 100.0.
            setStateOfCharge(Integer.parseInt(rawData.substring(startIndex + 42, endIndex), 16) * 0.3922f);
            for (int i = 0; i < cellCount; ++i) {
                cellVoltages.add((float) Math.round(Integer.parseInt(rawData.substring(startIndex2, startIndex2 + 4), 16) * 0.122f) / 100f);
                startIndex2 += 4;
                cellValues.add(Integer.parseInt(rawData.substring(startIndex3, startIndex3 + 2), 16));
                startIndex3 += 2;
            }
            for (int i = 0; i < 3; ++i) {
                float temp = Integer.parseInt(rawData.substring(startIndex4, startIndex4 + 4), 16) * 0.007f - 58;
                temperatures.add(metric ? (temp - 32) * 5.0f / 9.0f : temp);
                startIndex4 += 4;
            }
            // 0x8000 gives zero, so 0x8064 gives 328.68 - 327.68 = 1.00; for charge control, 0xA0
            // gives (80 - 64) * 1.34 = 21.44.
            setPackResistance(Integer.parseInt(rawData.substring(startIndex5, startIndex5 + 4), 16) / 100f - 327.68f);
            startIndex5 += 4;
            setMaxChargePower((Integer.parseInt(rawData.substring(startIndex5, startIndex5 + 2), 16) / 2f - 64f) * 1.34f);
            startIndex5 += 4;
            setResistanceLimit(Integer.parseInt(rawData.substring(startIndex5, startIndex5 + 2), 16) / 2f);
        } catch (IndexOutOfBoundsException e) {
            cellVoltages.clear();
            cellValues.clear();
            temperatures.clear();
        }
    }

    public String getCalculatedResult() {
        return rawData;
    }

    public String getName() {
        return "Block voltages";
    }
}
