/*
 * Decodes the combined reply to the 21CED0CF request as BlockVoltagesWithTemps does, locating the
 * CE, D0 and CF blocks in turn and filling charge, pack voltage, cell voltages, internal
 * resistances, current, power limits, health and temperatures. Here the length check runs outside
 * the try block. For 15-cell packs, the current, power and health fields are read at the shorter
 * offsets used by BlockTemperatureV2. An IndexOutOfBoundsException while parsing empties the three
 * lists, while values from setters already called are kept.
 */
package battery.telemetry.v2;

import obd.CommandRunner;

public class BlockVoltagesWithTempsV2 extends CommandRunner {

    private boolean metric;

    public BlockVoltagesWithTempsV2(int cellCount, boolean metric) {
        super("21CED0CF");
        this.cellCount = cellCount;
        this.metric = metric;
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
        // 78 = 4 + 2 + 4 + 17 * 4: the header, the charge and pack fields plus the most cell
        // voltages the CE block carries.
        int voltagesEnd = (cellCount > 17 ? voltagesListStart + 78 : voltagesListStart + 10 + cellCount * 4);
        // For 15 cells voltagesEnd is 70 characters past 61CE; for 20 cells it is 78, since the CE
        // block stops at 17 voltages.
        int cellCurrentStart = rawData.indexOf("D0", voltagesEnd);
        // Covers the D0 marker, its 15 leading bytes and one byte per cell.
        int cellCurrentEnd = cellCurrentStart + 32 + 2 * cellCount;
        // For 15 cells the CF search starts 62 characters past the D0 marker; the check below then
        // asks for 38 characters from the CF marker.
        int cell0 = rawData.indexOf("CF", cellCurrentEnd);
        if (rawData.length() < cell0 + 2 + 18 * 2) {
            return;
        }
        try {
            cellVoltages.clear();
            internalResistances.clear();
            temperatures.clear();
            // parse cell voltages
            int pos = voltagesListStart + 4;
            setStateOfCharge(Integer.parseInt(rawData.substring(pos, pos + 2), 16) / 2.0f);
            pos += 2;
            setPackVoltage(Integer.parseInt(rawData.substring(pos, pos + 4), 16) / 100.0f - 327.68f);
            pos += 4;

            // internal resistance per cell
            int resistancePos = cellCurrentStart + 32;

            // A resistance byte is read for every cell but a voltage only for the first 17, so 20
            // cells give 17 voltages here and 20 resistances.
            for (int i = 0; i < cellCount; i++) {
                if (i < 17) {
                    float value = Integer.parseInt(rawData.substring(pos, pos + 4), 16);
                    value = Math.round(value) / 100.0f - 327.68f;
                    cellVoltages.add(value);

                    pos += 4;
                }
                float value = Integer.parseInt(rawData.substring(resistancePos, resistancePos + 2), 16);
                internalResistances.add((int) value);
                resistancePos += 2;
            }
            // cell voltages beyond the first 17 follow the temperature block header
            pos = cell0 + 2;
            if (cellCount > 17) {
                for (int i = 0; i < (cellCount - 17); i++) {
                    float value = Integer.parseInt(rawData.substring(pos, pos + 4), 16);
                    value = Math.round(value) / 100.0f - 327.68f;
                    cellVoltages.add(value);
                    pos += 4;
                }
            }
            // packs with 15 cells use a shorter layout for these values
            if (cellCount == 15) {
                // With 15 cells no voltages follow CF, so pos is the CF marker plus 2 and the
                // current byte sits at pos + 2; for example 80 gives 0.0.
                setBatteryCurrent(Integer.parseInt(rawData.substring(pos + 2, pos + 4), 16) * .2f - 25.6f);
                setMaxChargePower((Integer.parseInt(rawData.substring(pos + 4, pos + 6), 16) / 2.0f - 64.0f) * 1.34f);
                setMaxDischargePower((Integer.parseInt(rawData.substring(pos + 6, pos + 8), 16) / 2.0f - 64.0f) * 1.34f);
                setStateOfHealth(Integer.parseInt(rawData.substring(pos + 8, pos + 10), 16) * .01f);
            } else {
                setBatteryCurrent(Integer.parseInt(rawData.substring(pos + 6, pos + 8), 16) * .2f - 25.6f);
                setMaxChargePower((Integer.parseInt(rawData.substring(pos + 8, pos + 10), 16) / 2.0f - 64.0f) * 1.34f);
                setMaxDischargePower((Integer.parseInt(rawData.substring(pos + 10, pos + 12), 16) / 2.0f - 64.0f) * 1.34f);
                setStateOfHealth(Integer.parseInt(rawData.substring(pos + 12, pos + 14), 16) * .01f);
            }

            // In both layouts the temperatures are at offsets 20, 24 and 28 from pos; 8000 gives
            // 32.004, or about 0.0 when metric is set.
            for (int i = 0; i < 3; i++) {
                float temperature = Integer.parseInt(rawData.substring(pos + 20, pos + 24), 16) * 0.018f - 557.82f;
                pos = pos + 4;
                temperatures.add(metric ? (temperature - 32) * 5 / 9 : temperature);
            }
        } catch (IndexOutOfBoundsException iobe) {
            // A non-hex field throws NumberFormatException, which this catch does not handle.
            cellVoltages.clear();
            internalResistances.clear();
            temperatures.clear();
        }
    }
}
