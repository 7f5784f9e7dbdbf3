/*
 * Resets and configures the OBD adapter over the shared socket, making up to three attempts. Each
 * attempt clears pending input, sends ATZ, then sends the setup commands in a fixed order. When a
 * checked command fails, its name is stored in lastError and the next attempt starts from the
 * reset. The method returns true once ATSP0 succeeds; if all three attempts fail it returns false,
 * and lastError names the last command that failed.
 */
package com.talnevan.services;

import com.talnevan.obd.TalnevanBaseCmd;

import java.io.IOException;

public class InitializeOBD {

    public static boolean obdInit(TalnevanBaseCmd obdCmd, GlobalInstance globalInstance) throws IOException, InterruptedException {
        boolean bSuccess = false;

        final int initTotalTries = 3;

        for (int t = 0; t < initTotalTries; t++) {
            // Discards leftover bytes so an earlier reply isn't read as the response to this
            // attempt's commands.
            obdCmd.flushBuffer(globalInstance.socket.getInputStream());
            obdCmd.runInitCheck("ATZ", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

            boolean ok = obdCmd.runInitCheck("ATE0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

            if (!ok) {
                globalInstance.lastError = "ATE0";
                continue;
            }

            ok = obdCmd.runInitCheck("ATL0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

            if (!ok) {
                globalInstance.lastError = "ATL0";
                continue;
            }

            ok = obdCmd.runInitCheck("ATS0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

            ok = obdCmd.runInitCheck("ATH0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

            if (!ok) {
                globalInstance.lastError = "ATH0";
                continue;
            }

            ok = obdCmd.runInitCheck("ATSP0", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

            if (!ok) {
                globalInstance.lastError = "ATSP0";
                continue;
            } else {
                // ATSTFF is sent only after ATSP0 succeeds, and success is recorded here whatever
                // its reply.
                ok = obdCmd.runInitCheck("ATSTFF", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

                bSuccess = true;
                break;
            }
        }

        return bSuccess;
    }
}
