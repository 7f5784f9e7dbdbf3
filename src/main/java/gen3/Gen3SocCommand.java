package gen3;

import obd.CommandRunner;

/**
 * Gen3 state of charge (2101): the byte 42 digits after the marker, times 0.3922.
 */
public class Gen3SocCommand extends CommandRunner {

    public Gen3SocCommand() {
        super("2101");
    }

    protected void performCalculations() {
        int startIndex = rawData.indexOf("6101") + 46;
        setStateOfCharge(Integer.parseInt(rawData.substring(startIndex, startIndex + 2), 16) * 0.3922f);
    }

    public String getName() {
        return "State of charge";
    }
}
