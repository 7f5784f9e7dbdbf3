/*
 * Identifies the vehicle generation by probing control units over the shared GlobalInstance
 * socket, then sizes the battery pack from that generation's reply. All results and errors go into
 * static GlobalInstance fields, and the instance parameters are passed along but never read.
 * checkGen stores vehicleGeneration, and checkCmd, IsMixedCell and IsOBDHighSpeed switch on it.
 * Each probe sets an adapter header with runInitCheck and then sends a request whose reply is
 * searched for a key string.
 */
package com.talnevan.services;

import com.talnevan.obd.TalnevanBaseCmd;
import com.talnevan.obd.Toyota.Prius.Gen3.VoltageBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen4.VoltageLithiumBlockCmd;

import java.io.IOException;
import java.util.List;

/**
 * Battery check Commands are analyzed in this class.
 */
public class CheckBattCmd {

    /**
     * Returns whatever the probe chain returns: true once a generation is recognised, or false
     * after every probe fails.
     */
    public boolean checkGen(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        if (!analyzeGeneration(cmd, instance)) {
            return false;
        }
        return true;
    }

    /**
     * Analyze generation of vehicle
     *
     * @throws IOException
     */
    private boolean analyzeGeneration(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        // Only Gen3 is called here. Each failed probe calls the next one in the order Gen3, Gen2,
        // Gen2_5, Gen4, Gen4_5, Gen1.
        return checkGen3(cmd, instance);

    }

    /**
     * A reply containing "6181" marks Gen3. Otherwise the reply is appended to lastError, so
     * lastError collects one ", GenX:" entry per failed probe.
     */
    private boolean checkGen3(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        cmd.runNoErrorCheck("2181", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        String obdRes = cmd.getCalculatedResult();
        if (obdRes.contains("6181")) {
            GlobalInstance.vehicleGeneration = "Gen3";
        } else {
            GlobalInstance.lastError += ", Gen3:" + obdRes;
            return checkGen2(cmd, instance);
        }
        return true;
    }

    /**
     * Gen2 and Gen2_5 send the same "21CE" request and expect the same "61CE" key. They differ
     * only in header, 7E3 here and 7E2 next.
     */
    private boolean checkGen2(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.runInitCheck("ATSH7E3", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        cmd.runNoErrorCheck("21CE", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        String obdRes = cmd.getCalculatedResult();
        if (obdRes.toUpperCase().contains("61CE")) {
            GlobalInstance.vehicleGeneration = "Gen2";
        } else {
            GlobalInstance.lastError += ", Gen2:" + obdRes;
            return checkGen2_5(cmd, instance);
        }
        return true;
    }

    private boolean checkGen2_5(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        cmd.runNoErrorCheck("21CE", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        String obdRes = cmd.getCalculatedResult();
        if (obdRes.toUpperCase().contains("61CE")) {
            GlobalInstance.vehicleGeneration = "Gen2_5";
        } else {
            GlobalInstance.lastError += ", Gen2_5:" + obdRes;
            return checkGen4(cmd, instance);
        }
        return true;
    }

    private boolean checkGen4(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.runInitCheck("ATSH7D2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream()); //test gen4
        cmd.runNoErrorCheck("221809", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

        String obdRes = cmd.getCalculatedResult();
        // The reply must contain "1809" and must not contain "2213", and both tests are
        // case-insensitive.
        if ((obdRes.toUpperCase().contains("1809") && !obdRes.toUpperCase().contains("2213"))) {
            GlobalInstance.vehicleGeneration = "Gen4";
            // The trim result does not affect the return value. The vehicle counts as Gen4 whether
            // or not the trim is found.
            checkGen4IsHigherTrim(cmd, instance); //only Gen4 has Higher Trim
        } else {
            GlobalInstance.lastError += ", Gen4:" + obdRes;
            return checkGen4_5(cmd, instance);
        }
        return true;
    }

    private boolean checkGen4_5(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.runInitCheck("ATSH747", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        cmd.runNoErrorCheck("221F9A", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

        String obdRes = cmd.getCalculatedResult();
        if ((obdRes.toUpperCase().contains("1F9A") && !obdRes.toUpperCase().contains("2213"))) {
            GlobalInstance.vehicleGeneration = "Gen4_5";
        } else {
            GlobalInstance.lastError += ", Gen4_5:" + obdRes;
            return checkGen1(cmd, instance);
        }
        return true;
    }

    /**
     * This is the last probe. On failure it replaces the accumulated lastError with only the Gen1
     * reply and returns false.
     */
    private boolean checkGen1(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.runInitCheck("ATSH84D5F1", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

        cmd.runNoErrorCheck("01A4", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

        String obdRes = cmd.getCalculatedResult();
        if ((obdRes.toUpperCase().contains("41A4"))) {
            GlobalInstance.vehicleGeneration = "Gen1";
            GlobalInstance.isGen1 = true;
            // Once Gen1 is recognised, the adapter protocol is switched with ATSP3 for the
            // requests that follow.
            cmd.runInitCheck("ATSP3", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
        } else {
            GlobalInstance.lastError = "Gen1: " + obdRes;
            return false;
        }
        return true;
    }

    /**
     * Reads the Gen4 configuration nibble and decides whether the vehicle is a higher trim.
     */
    private void checkGen4IsHigherTrim(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.runInitCheck("ATSH7D2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

        cmd.runNoErrorCheck("221F9A", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

        String obdRes = cmd.getCalculatedResult();
        // The config value is one hex character, 12 characters after the start of "1F9A". A reply
        // without it leaves the trim as it was.
        int index = obdRes.indexOf("1F9A") + 12;
        // An index of 11 is what -1 + 12 gives when "1F9A" is absent.
        if (index == 11 || obdRes.length() <= index)
            return;
        int trimCode = Integer.parseInt(obdRes.substring(index, index + 1), 16);
        // The result is true for hex digits 0 through 8. For example, '5' gives true and 'A' (10)
        // gives false.
        GlobalInstance.isGen4HigherTrim = (trimCode < 9 || trimCode < 6);
    }

    /**
     * The vehicle code is read first, and then the battery read is tried up to three times. Each
     * failed try raises obdResponseDelay by 100, so every retry waits longer than the one before
     * it.
     */
    public boolean checkCmd(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        analyzeVehicleCode(cmd, instance);
        if (analyzeBattData(cmd, instance)) {
            return true;
        } else if (analyzeBattData(cmd, instance)) { //Re-try when it is failed.
            return true;
        } else if (analyzeBattData(cmd, instance)) {//Re-try again
            return true;
        }

        return false;
    }

    /**
     * Chooses a header, request, reply key and charOffset for the stored generation, and counts
     * the blocks in the reply. An unknown generation uses the Gen2 settings. It returns false only
     * when the key is missing from the reply.
     */
    private boolean analyzeBattData(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        int charOffset, i;
        String responseKey;
        cmd.setResponseTimeDelay(GlobalInstance.obdResponseDelay);

        switch (GlobalInstance.vehicleGeneration) {
            case "Gen1":
                // Gen1 sends no request and uses a fixed layout of 19 blocks and 38 blades.
                GlobalInstance.numOfBlocks = 19;
                GlobalInstance.numOfBlades = 38;
                return true;
            case "Gen2":
                cmd.runInitCheck("ATSH7E3", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream()); //test gen2 or 2_5
                cmd.runNoErrorCheck("21D0", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                responseKey = "61D0";

                charOffset = 34;

                break;
            case "Gen2_5":
                cmd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream()); //test gen2 or 2_5
                cmd.runNoErrorCheck("21D0", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                responseKey = "61D0";
                charOffset = 34;

                break;
            case "Gen3":
                cmd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                cmd.runNoErrorCheck("2195", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                responseKey = "6195";
                charOffset = 4;
                break;
            case "Gen4":
                cmd.runInitCheck("ATSH7D2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                cmd.runNoErrorCheck("221813", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                responseKey = "1813";
                charOffset = 4;
                break;
            case "Gen4_5":
                cmd.runInitCheck("ATSH747", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                cmd.runNoErrorCheck("22181B", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                responseKey = "181B";
                charOffset = 4;
                break;
            default:
                cmd.runInitCheck("ATSH7E3", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream()); //test gen2 or 2_5
                cmd.runNoErrorCheck("21D0", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                responseKey = "61D0";
                charOffset = 34;
        }

        String obdRes = cmd.getCalculatedResult();
        int start = obdRes.indexOf(responseKey);
        if (start < 0) {
            // The larger delay is stored globally, so the next call to setResponseTimeDelay in
            // checkCmd's retry picks it up.
            GlobalInstance.obdResponseDelay += 100;
            GlobalInstance.lastError = "reconnect failed to " + GlobalInstance.vehicleGeneration;
            return false;
        } else {
            // charOffset skips from the key to the first block byte. That is 4 characters for most
            // generations and 34 for the "61D0" replies.
            start += charOffset;
            // let see number of modules
            GlobalInstance.numOfBlocks = 0;

            int len = obdRes.length();

            // Counts consecutive bytes in the range 1 to 59, stopping at the end of the reply, at
            // the first byte outside that range, or after 100 bytes. For example, "6195" followed
            // by "3A3B00" gives 0x3A = 58 and 0x3B = 59, then stops at 00, for 2 blocks.
            for (i = 0; i < 100; i++) {
                if (start + 2 > len) {
                    break;
                }
                // A non-hex pair, such as a space, makes parseInt throw NumberFormatException out
                // of this method.
                int blockIR = Integer.parseInt(obdRes.substring(start, start + 2), 16);
                if ((blockIR > 0) && (blockIR < 60)) {
                    start = start + 2;
                    GlobalInstance.numOfBlocks++;
                } else {
                    break;
                }
            }
            // The error is cleared once the key is found, so only the "bad_adapter" case below
            // leaves an error set.
            GlobalInstance.lastError = "";
            // The branches are tested in order, so a count test wins over the generation tests. A
            // Gen4 reply with 15 blocks takes the is8Cells branch and gets 30 blades, not 28.
            if (GlobalInstance.numOfBlocks < 8) {
                GlobalInstance.isOBDBad = true;
                GlobalInstance.lastError = "bad_adapter";

                // With fewer than 8 blocks, fixed counts of 10 blocks and 20 blades are used
                // instead of the measured count.
                GlobalInstance.numOfBlocks = 10;
                GlobalInstance.numOfBlades = 20;
            } else if (GlobalInstance.numOfBlocks == 8) {
                GlobalInstance.isPriusV = true;
                GlobalInstance.numOfBlades = 56;

            } else if (GlobalInstance.numOfBlocks == 15) {
                GlobalInstance.is8Cells = true;

                GlobalInstance.numOfBlades = GlobalInstance.numOfBlocks * 2;
            } else if ("Gen4".equals(GlobalInstance.vehicleGeneration)) {
                GlobalInstance.isGen4 = true;
                GlobalInstance.numOfBlades = 28;
            } else if ("Gen4_5".equals(GlobalInstance.vehicleGeneration)) {
                GlobalInstance.isGen4_5 = true;

                GlobalInstance.numOfBlades = GlobalInstance.numOfBlocks;
            } else {
                GlobalInstance.numOfBlades = GlobalInstance.numOfBlocks * 2;
            }

            // This has effect only when 15 blocks were counted. Any other count just clears
            // isMixedCell.
            IsMixedCell(instance);
        }
        return true;
    }

    /**
     * Reads the voltages of 15 blocks and marks the pack mixed when the second block is above 18 V
     * and the last block is below 18 V. For example, 19.2 at index 1 and 15.0 at index 14 gives
     * true.
     */
    public void IsMixedCell(GlobalInstance instance) throws IOException, InterruptedException {
        if (GlobalInstance.numOfBlocks != 15) {
            GlobalInstance.isMixedCell = false;
            return;
        }

        TalnevanBaseCmd blockVoltageCmd;
        switch (GlobalInstance.vehicleGeneration) {
            case "Gen3":
                // VoltageBlockCmd here is the imported Gen3 class. Gen4 and Gen2 use fully
                // qualified names because they share that simple name.
                blockVoltageCmd = new VoltageBlockCmd(GlobalInstance.numOfBlocks);
                blockVoltageCmd.run(GlobalInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                break;
            case "Gen4":
                blockVoltageCmd = new com.talnevan.obd.Toyota.Prius.Gen4.VoltageBlockCmd(GlobalInstance.numOfBlocks);
                blockVoltageCmd.run(GlobalInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                break;
            case "Gen4_5":
                blockVoltageCmd = new VoltageLithiumBlockCmd(GlobalInstance.numOfBlocks);
                blockVoltageCmd.run(GlobalInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                break;
            // Gen1, Gen2, Gen2_5 and any unknown generation all use the Gen2 decoder.
            default:
                blockVoltageCmd = new com.talnevan.obd.Toyota.Prius.Gen2.VoltageBlockCmd(GlobalInstance.numOfBlocks);
                blockVoltageCmd.run(GlobalInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                break;
        }

        List<Float> voltages = blockVoltageCmd.getVoltages();

        int size = voltages.size();
        // This needs at least two voltages. With fewer, get(1) throws IndexOutOfBoundsException.
        if ((voltages.get(1) > 18f) && (voltages.get(size - 1) < 18f)) {
            GlobalInstance.isMixedCell = true;
        } else {
            GlobalInstance.isMixedCell = false;
        }
    }

    /**
     * Asks for several identifiers in one request and reports the link as fast only when the reply
     * contains the positive-response key and every requested identifier. Gen1, Gen4 and Gen4_5
     * return false without any request.
     */
    public boolean IsOBDHighSpeed(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        cmd.setResponseTimeDelay(GlobalInstance.obdResponseDelay);

        // A flagged adapter is rejected before any request is sent.
        if (GlobalInstance.isOBDBad) {
            return false;
        }

        switch (GlobalInstance.vehicleGeneration) {
            case "Gen1":
                return false;
            case "Gen2":
            case "Gen2_5":
                cmd.runWithTimeOut("21CED0CF", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                String obdRes = cmd.getCalculatedResult();

                // The empty branch is the success path. Control falls through to return true.
                if ((obdRes.contains("61CE")) && (obdRes.contains("D0") && (obdRes.contains("CF")))) {
                }
                else {
                    GlobalInstance.lastError = "OBD2 is slow";
                    return false;
                }
                return true;
            case "Gen3":
                cmd.runWithTimeOut("210181958798", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                obdRes = cmd.getCalculatedResult();

                if ((obdRes.contains("6101")) && (obdRes.contains("81")) && (obdRes.contains("95"))
                        && (obdRes.contains("87")) && (obdRes.contains("98"))) {
                }
                else {
                    GlobalInstance.lastError = "OBD2 is slow";
                    return false;
                }
                return true;
            case "Gen4":
            case "Gen4_5":
                return false;
            default:
                cmd.runWithTimeOut("21CED0CF", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                obdRes = cmd.getCalculatedResult();

                if ((obdRes.contains("61CE")) && (obdRes.contains("D0") && (obdRes.contains("CF")))) {
                }
                else {
                    GlobalInstance.lastError = "OBD2 is slow";
                    return false;
                }
                return true;
        }
    }

    /**
     * Sets the header for the generation, sends "21C13", and stores the text
     * "<generation>,Model:…,Engine:…" in modelAndEngineCode. Gen1 returns right after its header,
     * and modelAndEngineCode is left unchanged. An unknown generation sends no header, so the
     * request goes out under whatever header the adapter last had.
     */
    private static void analyzeVehicleCode(TalnevanBaseCmd cmd, GlobalInstance instance) throws IOException, InterruptedException {
        switch (GlobalInstance.vehicleGeneration) {
            case "Gen2":
            case "Gen2_5":
            case "Gen3":
                cmd.runInitCheck("ATSH7E0", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                break;
            case "Gen4":
            case "Gen4_5":
                cmd.runInitCheck("ATSH7DF", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream()); // for PRIUS Gen4//
                break;
            case "Gen1":
                cmd.runInitCheck("ATSH8410F1", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream()); // for PRIUS gen1
                return;
            default:
        }

        StringBuilder vehicleInfo = new StringBuilder();
        cmd.runNoErrorCheck("21C13", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

        String obdRes = cmd.getCalculatedResult();
        final int vehicleCodeIndex = obdRes.indexOf("61C1");
        // A reply without "61C1" or without the 14 bytes after it yields "<generation>,NOCODE".
        if (vehicleCodeIndex < 0 || obdRes.isEmpty() || obdRes.length() < vehicleCodeIndex + 32) {
            vehicleInfo.append(GlobalInstance.vehicleGeneration).append(",NOCODE");
        } else {
            final int codeStart = vehicleCodeIndex + 4;

            vehicleInfo.append(GlobalInstance.vehicleGeneration);
            vehicleInfo.append(",Model:");
            // Bytes 0 to 6 after the key are turned into characters one by one. For example, the
            // pair "41" (65) becomes 'A'.
            for (int i = 0; i < 7; i++) {
                int index = codeStart + 2 * i;
                vehicleInfo.append((char) Integer.parseInt(obdRes.substring(index, index + 2), 16));
            }

            vehicleInfo.append(",Engine:");
            // Bytes 7 to 12 form the engine text in the same way.
            for (int i = 7; i < 13; i++) {
                int index = codeStart + 2 * i;

                vehicleInfo.append((char) Integer.parseInt(obdRes.substring(index, index + 2), 16));
            }
            int startIndex = codeStart + 26;
            // Byte 13 is appended as its two hex characters with every '0' removed. "03" becomes
            // "3", "10" becomes "1", and "00" adds nothing.
            vehicleInfo.append(obdRes.substring(startIndex, startIndex + 2).replace("0", ""));
        }

        GlobalInstance.modelAndEngineCode = vehicleInfo.toString();
        // lastError is overwritten here on every path past the Gen1 return, including when the
        // vehicle code is read successfully.
        GlobalInstance.lastError = "analyzeVehicleCode, " + vehicleInfo;
    }
}
