/*
 * Each test feeds a command the reply text an adapter would send and reads back what the parser
 * kept, expecting defaults wherever the bytes needed are not all there.
 */
package app.obd;

import static org.junit.Assert.assertEquals;

import app.obd.command.CellVoltageCommand;
import app.obd.command.MultiValueCommand;
import app.obd.command.PairedValueCommand;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import obd.CommandRunner;
import org.junit.Test;

/** Short replies, and replies without their marker, through the single-request parsers. */
public class ReplyParsersTest {

    private static <T extends CommandRunner> T parse(T command, String reply) throws Exception {
        // Ends the reply with two carriage returns and the ELM327 '>' prompt, as the adapter ends
        // a reply; the output stream only collects what the command writes.
        command.execute(0, new ByteArrayInputStream((reply + "\r\r>").getBytes(StandardCharsets.US_ASCII)),
                new ByteArrayOutputStream());
        return command;
    }

    @Test
    public void gen4RepliesCutShortOrWithoutTheMarkerSetNothing() throws Exception {
        // The 62 reply stops after four bytes, so the voltage stays at 0; the 7F reply is a
        // negative response, so fuel also stays at 0.
        assertEquals(0f, parse(new AuxBatteryVoltageCommand(), "62 10 02 2A").getVoltage(), 0f);
        // A negative response: the wheel speed identifier is not supported.
        assertEquals(0f, parse(new WheelSpeedCommand(true), "7F 22 31").getFuel(), 0f);
    }

    @Test
    public void gen1RepliesCutShortGiveTheDefaults() throws Exception {
        // These cut-short replies leave the lists at their defaults, two 17s and four 21s, rather
        // than taking the bytes present; the load likewise stays 0.
        assertEquals(List.of(17f, 17f), parse(new PairedValueCommand(), "41 A4 06 18").resistances);
        assertEquals(List.of(21, 21, 21, 21), parse(new MultiValueCommand(), "41 CA 14 15 16").pagingValues);
        assertEquals(0f, parse(new CellVoltageCommand(), "41 CA 01 64").getLoad(), 0f);
    }
}
