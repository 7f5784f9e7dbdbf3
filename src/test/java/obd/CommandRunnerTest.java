/*
 * Feeds adapter replies as bytes to CommandRunner and the commands built on it, then checks what
 * went to the output buffer and what was parsed or cleaned. The reply and frames helpers build the
 * input, so each expected value traces back to a number the test encoded. The sent buffer collects
 * every request written during a test.
 */
package obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.obd.BlockVoltageCommand;
import battery.telemetry.BlockVoltagesWithTemps;
import com.github.pires.obd.exceptions.MisunderstoodCommandException;
import com.github.pires.obd.exceptions.ResponseException;
import com.github.pires.obd.exceptions.StoppedException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Adapter replies, fed as bytes, through the runner's send / read / clean / parse steps. */
public class CommandRunnerTest {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private static InputStream reply(String text) {
        return new ByteArrayInputStream((text + "\r\r>").getBytes(StandardCharsets.US_ASCII));
    }

    /** Spaced hex bytes split into ISO-TP frames "0:", "1:", ... of seven bytes each. */
    private static String frames(String hex) {
        // The header is the byte count as three hex digits, e.g. 34 hex characters give "011".
        StringBuilder out = new StringBuilder(String.format("%03X\r", hex.length() / 2));
        // Frame 0 takes six bytes and each later one seven; labels run 0 to F and then wrap. For
        // 17 bytes the frames hold 6, 7 and 4.
        for (int i = 0, frame = 0; i < hex.length(); frame++) {
            out.append(Integer.toHexString(frame % 16).toUpperCase()).append(':');
            for (int end = Math.min(hex.length(), i + (frame == 0 ? 12 : 14)); i < end; i += 2)
                out.append(' ').append(hex, i, i + 2);
            out.append('\r');
        }
        return out.toString();
    }

    @Test
    public void gen4BlockVoltagesParseFromTheStream() throws Exception {
        List<Float> volts = Arrays.asList(15.60f, 15.61f, 15.58f, 14.92f, 15.63f, 15.60f, 15.59f);
        StringBuilder hex = new StringBuilder("621809");
        for (float v : volts)
            hex.append(String.format("%04X", Math.round(v * 100 / 0.122f)));
        BlockVoltageCommand command = new BlockVoltageCommand(volts.size());

        command.execute(0, reply("SEARCHING...\r" + frames(hex.toString())), sent);

        // Only the request and a carriage return go out, and the SEARCHING... line ahead of the
        // frames does not disturb the parse.
        assertEquals("221809\r", sent.toString("US-ASCII"));
        assertEquals(volts, command.primaryValues);
    }

    @Test
    public void gen2MultiPidReplyFillsBlocksResistancesTemperaturesAndSlots() throws Exception {
        int blocks = 14;
        // Three replies, 61CE, 61D0 and 61CF, are joined into one multi-frame answer. Speed is
        // written as 2 × 61 = 0x7A, and the temperature as 32768 + 1250, expected back as 12.5.
        StringBuilder hex = new StringBuilder("61CE").append(String.format("%02X%04X", 2 * 61, 32768 + 1250));
        for (int i = 0; i < blocks; i++)
            hex.append(String.format("%04X", 32768 + 1560 + i));
        hex.append("61D0").append("00".repeat(15));
        // Slot i is written as 20 + i, so slot 13 is expected as 33.
        for (int i = 0; i < blocks; i++)
            hex.append(String.format("%02X", 20 + i));
        // The load byte is 2 × 83 = 0xA6, and the expected load is (83 − 64) × 1.34 ≈ 25.46.
        hex.append("00").append("61CF").append("000000").append("80").append(String.format("%02X", 2 * 83)).append("A0")
                .append("2D").append("000000");
        // Each value is written as 32768 + 100 × c; the first two are expected back as 25 and 27.
        for (int c : new int[]{25, 27, 26})
            hex.append(String.format("%04X", 32768 + 100 * c));
        hex.append("0000");
        BlockVoltagesWithTemps command = new BlockVoltagesWithTemps(blocks, true);

        command.execute(0, reply(frames(hex.toString())), sent);

        assertEquals(61f, command.getSpeed(), 0.001f);
        assertEquals(12.5f, command.getTemperature(), 0.01f);
        assertEquals(blocks, command.primaryValues.size());
        assertEquals(15.60f, command.primaryValues.get(0), 0.001f);
        assertEquals(15.73f, command.primaryValues.get(13), 0.001f);
        assertEquals(Integer.valueOf(33), command.pagingValues.get(13));
        assertEquals(25f, command.extraValues.get(0), 0.05f);
        assertEquals(27f, command.extraValues.get(1), 0.05f);
        assertEquals((83 / 1f - 64f) * 1.34f, command.getLoad(), 0.01f);
    }

    @Test
    public void repliesAreCleanedToUppercaseHex() throws Exception {
        // The expected results keep only uppercase hex digits: the SEARCHING... line and the "0:"
        // and "1:" labels drop out while the "014" header stays, lowercase "d" and "c" are lost,
        // and "NO DATA" leaves "DAA".
        String[][] cases = {
                {"SEARCHING...\r41 0C 1A F8", "410C1AF8"},
                {"014\r0: 49 02 01 31 4E 34\r1: 42 4C 31 31 45 30 36", "014490201314E34424C31314530" + "36"},
                {"7E8 06 41 0d 3c", "7E8064103"},
                {"NO DATA", "DAA"},
        };
        for (String[] c : cases) {
            // A fresh runner per case, so no earlier result carries over.
            CommandRunner runner = new CommandRunner("");
            runner.sendRequest("0100", reply(c[0]), sent);
            assertEquals(c[0], c[1], runner.getCalculatedResult());
        }
    }

    @Test
    public void onlyExecuteTurnsErrorRepliesIntoExceptions() throws Exception {
        Object[][] cases = {
                {"?", MisunderstoodCommandException.class},
                {"UNABLE TO CONNECT", UnableToConnectException.class},
                {"STOPPED", StoppedException.class},
        };
        for (Object[] c : cases) {
            try {
                // execute must turn each of these replies into its own exception type.
                new CommandRunner("0100").execute(0, reply((String) c[0]), sent);
                fail("no exception for " + c[0]);
            } catch (ResponseException e) {
                assertEquals(c[1], e.getClass());
            }
            // The same reply through sendCommand must not throw.
            new CommandRunner("").sendCommand("0100", reply((String) c[0]), sent);
        }
        CommandRunner noData = new CommandRunner("0100");
        // NO DATA raises nothing through execute and is kept as its cleaned text.
        noData.execute(0, reply("NO DATA"), sent);
        assertEquals("DAA", noData.getCalculatedResult());
    }

    @Test
    public void atCommandsSucceedOnOkOrTheBanner() throws Exception {
        CommandRunner runner = new CommandRunner("");
        // After ATZ the ELM327 banner counts as success, and so does an echoed command followed by
        // OK, while "?" is a failure.
        assertTrue(runner.sendAtCommand("ATZ", reply("\rELM327 v1.5"), sent));
        assertTrue(runner.sendAtCommand("ATE0", reply("ATE0\rOK"), sent));
        assertFalse(runner.sendAtCommand("ATXX", reply("?"), sent));
    }
}
