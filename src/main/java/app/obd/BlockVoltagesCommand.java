/*
 * Sends one combined request and parses its reply into pack current, resistance limit, block
 * temperatures, pack resistance, low and high module resistance, per-cell values and voltages, and
 * auxiliary voltage. Most markers are searched from a position past the previous section, so the
 * same hex digits inside earlier data are not taken for them. The three lists are cleared and
 * refilled only when the reply reaches the end of the voltage section; an out-of-range substring
 * then empties them, while values already passed to setters stay set.
 */
package app.obd;

import obd.CommandRunner;

public class BlockVoltagesCommand extends CommandRunner {
    private boolean metric;

    public BlockVoltagesCommand(int numSensors, boolean metric) {
        super("221F5B180D180B18141F9A1807181B18161002");
        this.cellCount = numSensors;
        this.metric = metric;
    }

    public String getCalculatedResult() {
        return this.rawData;
    }

    public String getName() {
        return "Block voltages";
    }

    protected void performCalculations() {

        // The current is two hex digits times 0.3922, so FF gives 255 × 0.3922 ≈ 100.0.
        int currentP = this.rawData.indexOf("1F5B"); //the current
        int current1 = currentP + 4; //start of the current value
        int current2 = currentP + 6; //end of the current value

        // The two digits after 180D are halved and stored through setResistanceLimit, so 50 (80)
        // gives 40.0.
        int maxTempP = this.rawData.indexOf("180D");
        int maxTemp1 = maxTempP + 4;
        int maxTemp2 = maxTempP + 6;

        int minTempP = this.rawData.indexOf("180B", maxTemp2);
        int minTemp1 = minTempP + 8;

        int blockP = this.rawData.indexOf("1814", minTemp1); //the first block temperature
        int block1 = blockP + 4; //start of the first temperature value

        //with more than 38 cells the temperature section holds 6 values instead of 3
        int modResP;

        // The section after 1814 spans the 4-character marker plus 3 or 6 values of 4 digits,
        // hence 16 or 28 characters before the pack resistance search begins.
        if (cellCount > 38) {
            modResP = blockP + 28;
        } else {
            modResP = blockP + 16;
        }

        int pResP = this.rawData.indexOf("1F9A", modResP); //pack resistance
        // The resistance value is the four digits that start 12 characters after 1F9A.
        int pRes1 = pResP + 12;
        int pRes1b = pResP + 16;

        int resLimP = this.rawData.indexOf("1807", pRes1b);
        int resLim1 = resLimP + 4;
        int resLim2 = resLimP + 8;

        int trimP = this.rawData.indexOf("181B", resLim2); //the per-cell values
        int trim1 = trimP + 4; //start of the first per-cell value

        // The voltage marker is searched past the per-cell block of cellCount two-digit values.
        int voltsP = this.rawData.indexOf("1816", trim1 + cellCount * 2); //the first block voltage
        int volts1 = voltsP + 4; //start of the first voltage value
        int volts2 = volts1 + cellCount * 4;

        int auxP = this.rawData.indexOf("621002", volts2);
        int aux1 = auxP + 6;

        try {
            // Only the end of the voltage block is checked here; a shorter later section raises
            // IndexOutOfBoundsException, handled below, while non-hex text raises
            // NumberFormatException, which is not caught.
            if (this.rawData.length() < volts1 + cellCount * 4) {
                return;
            }

            super.cellVoltages.clear();
            super.cellValues.clear();
            super.temperatures.clear();

            float pack = Integer.parseInt(this.rawData.substring(current1, current2), 16) * 0.3922f;
            super.setPackCurrent(pack);

            float maxTemp = Integer.parseInt(this.rawData.substring(maxTemp1, maxTemp2), 16) / 2.0f;
            super.setResistanceLimit(maxTemp);

            int bs;

            if (cellCount > 38) {
                bs = 6;
            } else {
                bs = 3;
            }

            for (int i = 0; i < bs; i++) {
                float temp = Integer.parseInt(this.rawData.substring(block1, block1 + 4), 16) * 0.007f - 58f;
                if (metric) {
                    temp = (temp - 32) * 5.f / 9.f;
                }
                super.temperatures.add(temp);
                block1 += 4;

                if (cellCount > 38) {
                    i++;
                }
            }

            // resTenth is the first hex digit of the resistance. Outside 4 to 11, values above
            // 32768 are read as signed 16-bit, so FFF6 gives −10 and a stored −1.0.
            int resTenth = Integer.parseInt(this.rawData.substring(pRes1, pRes1 + 1), 16);
            int pResL = Integer.parseInt(this.rawData.substring(pRes1, pRes1b), 16);
            if (resTenth > 3 && resTenth < 12) {
                if (pResL > 32768) {
                    pResL = 32768 - pResL;
                }
            } else {
                if (pResL > 32768) {
                    pResL -= 65536;
                }
            }

            super.setPackResistance(pResL / 10f);

            // Both module limits are divided by 100 and offset by 327.68, so 8000 gives 0 and 8064
            // gives 1.00.
            float volts = Integer.parseInt(this.rawData.substring(resLim1, resLim2), 16) / 100.0f - 327.68f;
            super.setModuleResistanceLow(volts);
            volts = Integer.parseInt(this.rawData.substring(resLim2, resLim2 + 4), 16) / 100.0f - 327.68f;
            super.setModuleResistanceHigh(volts);

            // Each pass reads one two-digit value, integer-divided by 10 so 7B gives 12, and one
            // four-digit voltage.
            for (int i = 0; i < cellCount; i++) {

                int trimCell = Integer.parseInt(this.rawData.substring(trim1, trim1 + 2), 16) / 10;
                super.cellValues.add(trimCell);
                trim1 += 2;

                volts = Integer.parseInt(this.rawData.substring(volts1, volts1 + 4), 16);
                super.cellVoltages.add((float) Math.round(volts * 0.0076f) / 100f);
                volts1 += 4;
            }

            // The auxiliary voltage divides the four digits after 621002 by 833.
            float auxV = Integer.parseInt(this.rawData.substring(aux1, aux1 + 4), 16) / 833.0f;

            super.setAuxVoltage(auxV);
        } catch (IndexOutOfBoundsException e) {
            super.cellVoltages.clear();
            super.cellValues.clear();
            super.temperatures.clear();
        }
    }
}
