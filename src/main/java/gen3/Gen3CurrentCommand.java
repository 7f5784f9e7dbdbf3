package gen3;

import obd.CommandRunner;

/**
 * Gen3 current, charge control and delta SOC (2198): 4 digits of current, 2 of charge control,
 * 2 skipped, then 2 of delta SOC.
 */
public class Gen3CurrentCommand extends CommandRunner {

    public Gen3CurrentCommand() {
        super("2198");
    }

    protected void performCalculations() {
        int startIndex = rawData.indexOf("6198") + 4;
        setPackResistance(Integer.parseInt(rawData.substring(startIndex, startIndex + 4), 16) / 100f - 327.68f);
        startIndex += 4;
        setMaxChargePower((Integer.parseInt(rawData.substring(startIndex, startIndex + 2), 16) / 2f - 64f) * 1.34f);
        startIndex += 4;
        setResistanceLimit(Integer.parseInt(rawData.substring(startIndex, startIndex + 2), 16) / 2f);
    }

    public String getName() {
        return "Battery current";
    }
}
