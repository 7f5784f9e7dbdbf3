/*
 * Decodes a combined reply to the 21CED0CF request that holds three blocks. CE carries charge,
 * pack voltage and up to 17 cell voltages; D0 carries one resistance byte per cell; CF carries the
 * remaining cell voltages, current, power limits, health and three temperatures. Each block marker
 * is searched for only past the end of the previous block's data, so a matching character pair
 * inside that data is not taken for a header. An IndexOutOfBoundsException while parsing empties
 * the three lists.
 */
package battery.telemetry;

import obd.CommandRunner;

public class BlockVoltagesWithTemps extends CommandRunner {

    private boolean metric;

    public BlockVoltagesWithTemps(int cellCount, boolean metric) {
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
        // The CE block holds the charge and pack fields and at most 17 four-character cell
        // voltages, so the D0 search starts past them.
        int cellCurrentStart = rawData.indexOf("D0", voltagesListStart + 10 + (cellCount <= 17 ? cellCount * 4 : 17 * 4));
        // The D0 block carries 15 bytes and then one byte per cell, and the CF marker is searched
        // for after those bytes.
        int batteryTemperatureStart = rawData.indexOf("CF", cellCurrentStart + 32 + cellCount * 2);
        // For 20 cells the D0 search starts 78 characters after 61CE and the CF search starts 72
        // characters after D0; the check then needs 38 characters from the CF marker.
        try {
            if (rawData.length() < batteryTemperatureStart + 2 + 18 * 2)
                return;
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
            // Voltages come from the CE block for the first 17 cells only, while a resistance byte
            // is read for every cell, so 20 cells yield 17 voltages here and 20 resistances.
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
            pos = batteryTemperatureStart + 2;
            if (cellCount > 17) {
                for (int i = 0; i < (cellCount - 17); i++) {
                    float value = Integer.parseInt(rawData.substring(pos, pos + 4), 16);
                    value = Math.round(value) / 100.0f - 327.68f;
                    cellVoltages.add(value);
                    pos += 4;
                }
            }
            // These fields and the temperatures sit at the same offsets from pos as in
            // BlockTemperature.
            setBatteryCurrent(Integer.parseInt(rawData.substring(pos + 6, pos + 8), 16) * .2f - 25.6f);
            setMaxChargePower((Integer.parseInt(rawData.substring(pos + 8, pos + 10), 16) / 2.0f - 64.0f) * 1.34f);
            setMaxDischargePower((Integer.parseInt(rawData.substring(pos + 10, pos + 12), 16) / 2.0f - 64.0f) * 1.34f);
            setStateOfHealth(Integer.parseInt(rawData.substring(pos + 12, pos + 14), 16) * .01f);
            for (int i = 0; i < 3; i++) {
                float temperature = Integer.parseInt(rawData.substring(pos + 20, pos + 24), 16) * 0.018f - 557.82f;
                temperatures.add(metric ? (temperature - 32) * 5 / 9 : temperature);
                pos = pos + 4;
            }
        } catch (IndexOutOfBoundsException iobe) {
            // Setters already called keep their values; only the lists are emptied. A non-hex
            // field throws NumberFormatException, which this catch does not handle.
            cellVoltages.clear();
            internalResistances.clear();
            temperatures.clear();
        }
    }
}
