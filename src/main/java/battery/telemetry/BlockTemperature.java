/*
 * Decodes the hex reply to the 21CF request, starting four characters after the 61CF marker. It
 * reads cell voltages for cells past the seventeenth, then battery current, charge and discharge
 * power limits, state of health and three temperatures, and stores them through the CommandRunner
 * setters and lists.
 */
package battery.telemetry;

import obd.CommandRunner;

public class BlockTemperature extends CommandRunner {

    boolean metric;

    public BlockTemperature(boolean metric, int cellCount) {
        super("21CF");
        this.metric = metric;
        this.cellCount = cellCount;
    }

    @Override
    public String getCalculatedResult() {
        return rawData;
    }

    @Override
    public String getName() {
        return "Block temperature";
    }

    @Override
    protected void performCalculations() {
        cellVoltages.clear();
        int voltagesListStart = rawData.indexOf("61CF");
        int pos = voltagesListStart + 4;

        // cell voltages beyond the first 17
        if (cellCount > 17) {
            // A reply too short for these cells and the fields after them is not read.
            if (rawData.length() < pos + (cellCount - 17) * 4 + 3 * 2 + 30)
                return;
            // Each cell takes four hex characters and is decoded as value / 100 - 327.68; for
            // example 8168 is 33128, giving 3.60.
            for (int j = 0; j < (cellCount - 17); j++) {
                float value = Integer.parseInt(rawData.substring(pos, pos + 4), 16);
                value = Math.round(value) / 100.0f - 327.68f;
                cellVoltages.add(value);
                pos += 4;
            }
        }
        if (rawData.length() < pos + 3 * 2 + 30)
            return;
        // temperatures is cleared only after the length check passes, so a short reply leaves
        // earlier temperatures in place.
        temperatures.clear();
        // Each field is a single byte at a fixed offset from pos: 80 gives a current of 0.0, A0
        // gives a power limit of (80 - 64) * 1.34 = 21.44, and 64 gives a health of 1.0.
        setBatteryCurrent(Integer.parseInt(rawData.substring(pos + 6, pos + 8), 16) * .2f - 25.6f);
        setMaxChargePower((Integer.parseInt(rawData.substring(pos + 8, pos + 10), 16) / 2.0f - 64.0f) * 1.34f);
        setMaxDischargePower((Integer.parseInt(rawData.substring(pos + 10, pos + 12), 16) / 2.0f - 64.0f) * 1.34f);
        setStateOfHealth(Integer.parseInt(rawData.substring(pos + 12, pos + 14), 16) * .01f);

        // The three temperatures are read at offsets 20, 24 and 28 from the original pos; 8000
        // gives 32.004, or about 0.0 when metric is set.
        for (int i = 0; i < 3; i++) {
            float temperature = Integer.parseInt(rawData.substring(pos + 20, pos + 24), 16) * 0.018f - 557.82f;
            pos += 4;
            temperatures.add(metric ? (temperature - 32) * 5 / 9 : temperature);
        }
    }

}
