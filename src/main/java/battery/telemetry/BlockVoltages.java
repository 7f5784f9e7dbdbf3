/*
 * Decodes the hex reply to the 21CE request into state of charge, pack voltage and the first 17
 * cell voltages, reading from the 61CE marker.
 */
package battery.telemetry;

import obd.CommandRunner;

public class BlockVoltages extends CommandRunner {

    public BlockVoltages(int cellCount) {
        super("21CE");
        this.cellCount = cellCount;
    }

    @Override
    public String getCalculatedResult() {
        return rawData;
    }

    @Override
    public String getName() {
        return "Block voltages";
    }

    @Override
    protected void performCalculations() {
        int voltagesListStart = rawData.indexOf("61CE");
        // Requires room for the charge and pack fields and up to 17 four-character voltages after
        // the header.
        if (rawData.length() < (voltagesListStart + 10 + 4 * (cellCount <= 17 ? cellCount : 17)))
            return;
        cellVoltages.clear();

        // parse cell voltages
        int pos = voltagesListStart + 4;
        // The charge is one byte halved, so C8 (200) gives 100.0; the next four characters give
        // the pack voltage as value / 100 - 327.68.
        setStateOfCharge(Integer.parseInt(rawData.substring(pos, pos + 2), 16) / 2.0f);
        pos += 2;
        setPackVoltage(Integer.parseInt(rawData.substring(pos, pos + 4), 16) / 100.0f - 327.68f);
        pos = voltagesListStart + 10;

        // Cells past the seventeenth are skipped here; BlockTemperature reads cellCount - 17
        // voltages from its CF reply.
        for (int i = 0; i < cellCount; i++) {
            if (i < 17) {
                float value = Integer.parseInt(rawData.substring(pos, pos + 4), 16);
                value = Math.round(value) / 100.0f - 327.68f;
                cellVoltages.add(value);
                pos += 4;
            }
        }
    }
}
