package battery.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import battery.telemetry.v2.BlockTemperatureV2;
import battery.telemetry.v2.BlockVoltagesWithTempsV2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import obd.CommandRunner;
import org.junit.Test;

/** Gen2 battery ECU replies (21CE, 21D0, 21CF and the three in one) through the block parsers. */
public class BlockRepliesTest {

    private static <T extends CommandRunner> T parse(T command, String hex) throws Exception {
        command.execute(0, new ByteArrayInputStream((hex + "\r\r>").getBytes(StandardCharsets.US_ASCII)),
                new ByteArrayOutputStream());
        return command;
    }

    /** A voltage as the CE and CF blocks carry it: (volts + 327.68) x 100. */
    private static String word(double volts) {
        return String.format("%04X", Math.round((volts + 327.68) * 100));
    }

    @Test
    public void markerTextInsideTheDataIsNotTakenForTheNextBlock() throws Exception {
        // The last block at 14.88 V is 85D0, and the last of the 15 bytes before the resistances is CF.
        StringBuilder hex = new StringBuilder("61CE7A").append(word(12.5));
        for (int i = 0; i < 13; i++)
            hex.append(word(15.6));
        hex.append(word(14.88)).append("61D0").append("00".repeat(14)).append("CF");
        List<Integer> resistances = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            resistances.add(20 + i);
            hex.append(String.format("%02X", 20 + i));
        }
        hex.append("0061CF00000080A6A02D000000");
        for (int c : new int[]{25, 27, 26})
            hex.append(String.format("%04X", 32768 + 100 * c));
        hex.append("0000");

        for (CommandRunner command : new CommandRunner[]{parse(new BlockVoltagesWithTemps(14, true), hex.toString()),
                parse(new BlockVoltagesWithTempsV2(14, true), hex.toString())}) {
            assertEquals(14.88f, command.cellVoltages.get(13), 0.001f);
            assertEquals(resistances, command.internalResistances);
            assertEquals(27f, command.temperatures.get(1), 0.01f);
        }
    }

    @Test
    public void shortRepliesAreLeftUnread() throws Exception {
        StringBuilder ce = new StringBuilder("61CE7A").append(word(12.5));
        for (int i = 0; i < 14; i++)
            ce.append(word(15.6));
        assertTrue(parse(new BlockVoltages(14), ce.substring(0, ce.length() - 2)).cellVoltages.isEmpty());

        // A 20-block pack: three voltages lead the CF block, and this reply ends after two.
        String cf = "61CF" + word(15.6) + word(15.6);
        assertTrue(parse(new BlockTemperature(true, 20), cf).temperatures.isEmpty());
        assertTrue(parse(new BlockTemperatureV2(true, 20), cf).temperatures.isEmpty());
    }
}
