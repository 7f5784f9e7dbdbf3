/*
 * Reads the vehicle VIN over the shared socket and stores it through setVIN. readVIN makes up to
 * three analyzeVIN calls and stops at the first that returns true. analyzeVIN returns false only
 * when a long enough reply lacks the 4902 header. In that case it raises obdResponseDelay by 100,
 * so the next attempt waits longer. Empty replies, replies containing "DATA" and replies that are
 * too short are all accepted as "NO VIN NUMBER", so they end the retries.
 */
package com.talnevan.services;

import com.talnevan.obd.TalnevanBaseCmd;

import java.io.IOException;

public class ReadVIN {

    public static boolean readVIN(TalnevanBaseCmd obdCmd, GlobalInstance globalInstance) throws IOException, InterruptedException {
        boolean isValid = false;

        // Attempt 1
        if (analyzeVIN(obdCmd, globalInstance)) {
            isValid = true;
            return isValid;
        }

        // Attempt 2
        if (analyzeVIN(obdCmd, globalInstance)) {
            isValid = true;
            return isValid;
        }

        // Attempt 3
        if (analyzeVIN(obdCmd, globalInstance)) {
            isValid = true;
            return isValid;
        }

        return isValid;
    }

    private static boolean analyzeVIN(TalnevanBaseCmd obdCmd, GlobalInstance globalInstance) throws IOException, InterruptedException {
        boolean bIsValid = false;
        int index = 0;
        StringBuilder vinNumStrBldr = new StringBuilder();
        // Applies the current delay, which earlier failed attempts may have raised.
        obdCmd.setResponseTimeDelay(globalInstance.obdResponseDelay);
        // Sends OBD-II service 09 PID 02, the VIN request; a reply to it carries the 4902 header.
        obdCmd.runNoErrorCheck("0902", globalInstance.socket.getInputStream(), globalInstance.socket.getOutputStream());

        String cleanResp = obdCmd.getCalculatedResult();

        index = cleanResp.indexOf("4902");

        String temp = cleanResp;

        // These replies count as valid so that readVIN stops retrying.
        if (temp.toUpperCase().contains("DATA") || cleanResp.isEmpty()) {
            globalInstance.setVIN("NO VIN NUMBER");
            bIsValid = true;
        } else {
            if (cleanResp.length() >= 20) {
                if (index >= 0) {
                    // skip the "4902" header and the message count byte
                    index = index + 6;

                    vinNumStrBldr.setLength(0);
                    // Decodes 17 characters from pairs of hex digits that start six characters
                    // after 4902; for example "31" is parsed to 49 and becomes '1'. This needs at
                    // least 40 characters from the header onward.
                    for (int j = 0; j < 17; j++) {
                        vinNumStrBldr.append(Character.toString((char) Integer.parseInt(cleanResp.substring(index + j * 2, index + 2 + j * 2), 16)));
                    }

                    // If characters 1 through 4 are all the same, for example four '0's, the
                    // result is stored as "NO VIN NUMBER".
                    if (vinNumStrBldr.charAt(1) == vinNumStrBldr.charAt(2) && vinNumStrBldr.charAt(2) == vinNumStrBldr.charAt(3)
                            && vinNumStrBldr.charAt(3) == vinNumStrBldr.charAt(4)) {
                        globalInstance.setVIN("NO VIN NUMBER");

                    } else
                        globalInstance.setVIN(vinNumStrBldr.toString().trim());

                    bIsValid = true;
                } else {
                    // Only this path returns false, and it raises the delay by 100 ms for the next
                    // analyzeVIN call.
                    globalInstance.obdResponseDelay = globalInstance.obdResponseDelay + 100;
                    bIsValid = false;
                    globalInstance.lastError = "analyzeVIN index < 0";
                }
            } else {

                globalInstance.setVIN("NO VIN NUMBER");
                bIsValid = true;
            }
        }

        return bIsValid;
    }
}
