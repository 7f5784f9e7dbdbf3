/*
 * Decodes the hex reply to the 21CF request the same way BlockTemperature does, except that
 * current, power limits and health sit four characters earlier, at offsets 2 to 10 from pos
 * instead of 6 to 14. Temperatures are still read at offsets 20, 24 and 28.
 */
package battery.telemetry.v2;

import obd.CommandRunner;

public class BlockTemperatureV2 extends CommandRunner {

    boolean metric;

    public BlockTemperatureV2(boolean metric, int cellCount) {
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
            // For 19 cells this reads two voltages, eight characters in all, before pos reaches
            // the fixed fields.
            for (int j = 0; j < (cellCount - 17); j++) {
                float value = Integer.parseInt(rawData.substring(pos, pos + 4), 16);
                value = Math.round(value) / 100.0f - 327.68f;
                cellVoltages.add(value);
                pos += 4;
            }
        }
        // The check covers 36 characters past pos, which includes the end of the third temperature
        // at pos + 32. cellVoltages is already cleared at this point, but temperatures is cleared
        // only after the check passes.
        if (rawData.length() < pos + 3 * 2 + 30)
            return;
        temperatures.clear();
        setBatteryCurrent(Integer.parseInt(rawData.substring(pos + 2, pos + 4), 16) * .2f - 25.6f);
        setMaxChargePower((Integer.parseInt(rawData.substring(pos + 4, pos + 6), 16) / 2.0f - 64.0f) * 1.34f);
        setMaxDischargePower((Integer.parseInt(rawData.substring(pos + 6, pos + 8), 16) / 2.0f - 64.0f) * 1.34f);
        setStateOfHealth(Integer.parseInt(rawData.substring(pos + 8, pos + 10), 16) * .01f);

        for (int i = 0; i < 3; i++) {
            float temperature = Integer.parseInt(rawData.substring(pos + 20, pos + 24), 16) * 0.018f - 557.82f;
            pos += 4;
            temperatures.add(metric ? (temperature - 32) * 5 / 9 : temperature);
        }
    }

}
