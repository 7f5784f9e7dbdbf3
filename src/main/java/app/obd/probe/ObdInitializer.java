/*
 * Prepares a newly opened adapter link with a fixed sequence of AT commands. It returns false, and
 * records the failed command in the shared errorMessage, as soon as one of the checked commands
 * fails.
 */
package app.obd.probe;

import obd.CommandRunner;

import java.io.IOException;

public abstract class ObdInitializer {

    // Resets the adapter and configures it; on failure the failing command is stored in errorMessage.
    public static boolean initialize(CommandRunner elm, ObdConnection obdConnection) throws IOException, InterruptedException {
        // Pending input is discarded first so that replies to this sequence are read from a clean
        // stream.
        elm.flushInput(obdConnection.getInputStream());
        // ATZ resets the adapter's settings, so it must precede the configuration commands or it
        // would undo them. Its own result is not checked.
        elm.sendAtCommand("ATZ", obdConnection.getInputStream(), obdConnection.getOutputStream());

        // ATE0 turns echo off and ATL0 turns linefeeds off. Each must succeed or initialization
        // stops with that command's name.
        if (!elm.sendAtCommand("ATE0", obdConnection.getInputStream(), obdConnection.getOutputStream())) {
            obdConnection.errorMessage = "ATE0";
            return false;
        }

        if (!elm.sendAtCommand("ATL0", obdConnection.getInputStream(), obdConnection.getOutputStream())) {
            obdConnection.errorMessage = "ATL0";
            return false;
        }

        // ATS0 removes spaces from replies. Its result is ignored, so an adapter that rejects it
        // still initializes.
        elm.sendAtCommand("ATS0", obdConnection.getInputStream(), obdConnection.getOutputStream());

        // ATH0 hides headers and ATSP0 selects the protocol automatically. Both are checked like
        // ATE0.
        if (!elm.sendAtCommand("ATH0", obdConnection.getInputStream(), obdConnection.getOutputStream())) {
            obdConnection.errorMessage = "ATH0";
            return false;
        }

        if (!elm.sendAtCommand("ATSP0", obdConnection.getInputStream(), obdConnection.getOutputStream())) {
            obdConnection.errorMessage = "ATSP0";
            return false;
        }

        // ATSTFF sets the longest reply timeout. Like ATS0, its result is ignored.
        elm.sendAtCommand("ATSTFF", obdConnection.getInputStream(), obdConnection.getOutputStream());

        return true;
    }


}
