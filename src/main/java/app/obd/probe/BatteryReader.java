/*
 * Reads a vehicle's diagnostic trouble codes through the shared adapter and returns them as one
 * comma-separated string. Both methods switch on the static ObdConnection.protocol. Each branch
 * sets the adapter's request header for a module, sends a request, and decodes the reply with
 * ObdDecoder, passing the reply prefix it expects. A header set with ATSH stays in effect on the
 * adapter for everything sent after it, so the header a branch leaves set applies to whatever the
 * adapter sends next. sendBatteryRequest sets a further header at the end of every branch except
 * Demo.
 */
package app.obd.probe;

import app.battery2.ObdDecoder;
import obd.CommandRunner;

import java.io.IOException;

public abstract class BatteryReader {

    /**
     * Returns the decoded codes for the current protocol, or an empty string if the decoders
     * produce nothing. A Demo result comes from a fixed sample reply rather than from the adapter.
     * Adapter I/O errors propagate as IOException or InterruptedException.
     */
    public static String readBatteryInfo(ObdConnection obdConnection) throws IOException, InterruptedException {
        String result = "";
        String surround;
        String hybrid;
        // ecu is read before the switch, so ObdConnection.adapter must be non-null even when the
        // protocol is Demo.
        CommandRunner ecu = ObdConnection.adapter.adapter;

        // Unknown protocols are queried the same way as Gen2
        switch (ObdConnection.protocol) {
            case "Demo":
                // Decodes a fixed sample reply, so demo mode shows codes without a vehicle and
                // without any adapter traffic.
                return ObdDecoder.decodeCodes("ZZZ", "00010A80");
            case "Gen1":
                // Gen1 sends OBD mode 03 (stored codes) and then mode 07 (pending codes) to the
                // same header. Both replies go through decodeMode43, and the stored codes come
                // first in the result.
                ecu.sendAtCommand("ATSH8410F1", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("03", obdConnection.getInputStream(), obdConnection.getOutputStream());
                result = ObdDecoder.decodeMode43(ecu.getCalculatedResult());
                ecu.sendRequest("07", obdConnection.getInputStream(), obdConnection.getOutputStream());
                result += ObdDecoder.decodeMode43(ecu.getCalculatedResult());
                ecu.sendAtCommand("ATSH84D5F1", obdConnection.getInputStream(), obdConnection.getOutputStream());
                break;
            case "Gen2":
            // Java matches the other string labels wherever they appear, so only protocols with no
            // label of their own share Gen2's body here, the empty initial protocol included.
            default:
                ecu.sendAtCommand("AT SH 7E2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                // In request 13, the reply prefix 53 is the request byte plus 0x40, the usual
                // positive-reply rule. Each reply is decoded before the next header or request is
                // sent.
                ecu.sendRequest("13 B0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                surround = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());

                ecu.sendAtCommand("AT SH 7E3", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("13 80", obdConnection.getInputStream(), obdConnection.getOutputStream());
                hybrid = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());
                // The two parts are joined with no separator added here, so any ", " between codes
                // comes from the decoder output.
                result = surround + hybrid;
                break;
            case "Gen2_5":
                ecu.sendAtCommand("AT SH 7E2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("13 B0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                surround = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());
                ecu.sendAtCommand("AT SH 7E2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("13 80", obdConnection.getInputStream(), obdConnection.getOutputStream());
                hybrid = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());
                result = surround + hybrid;
                break;
            case "Gen3":
                ecu.sendAtCommand("AT SH 7E2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                // Gen3 stays on header 7E2 for both requests. Mode 0A, whose reply prefix is 4A,
                // is sent first, then request 13.
                ecu.sendRequest("0A", obdConnection.getInputStream(), obdConnection.getOutputStream());
                surround = ObdDecoder.decodeCodes("4A", ecu.getCalculatedResult());
                ecu.sendRequest("13 B0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                hybrid = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());
                result = surround + hybrid;
                break;
            case "Gen4":
                ecu.sendAtCommand("ATSH7D2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                // Service 19, subfunction 03, has reply prefix 59. Gen4_5 sends the same request
                // to header 747 and decodes it with decodeMode5903 instead.
                ecu.sendRequest("1903", obdConnection.getInputStream(), obdConnection.getOutputStream());
                result = ObdDecoder.decodeCodes("59", ecu.getCalculatedResult());
                break;
            case "Gen4_5":
                ecu.sendAtCommand("ATSH747", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("1903", obdConnection.getInputStream(), obdConnection.getOutputStream());
                result = ObdDecoder.decodeMode5903(ecu.getCalculatedResult());
                break;
        }

        // The regex removes a single ", " only at the very end: "A, B, " becomes "A, B". Strings
        // without it, including "", come back unchanged.
        return result.replaceAll(", $", "");
    }

    /**
     * Same shape as readBatteryInfo, with different modules and requests. Demo returns "" with no
     * adapter I/O. Gen2, Gen2_5 and Gen3 query header 7E0. Gen4 and Gen4_5 send mode 03 to header
     * 7DF. Each branch then leaves a new header set.
     */
    public static String sendBatteryRequest(ObdConnection obdConnection) throws IOException, InterruptedException {
        String fullString = "";
        String surround;
        String hybrid;
        CommandRunner ecu = ObdConnection.adapter.adapter;

        // Unknown protocols are queried the same way as Gen2
        switch (ObdConnection.protocol) {
            case "Demo":
                return "";
            case "Gen1":

                ecu.sendAtCommand("ATSH8410F1", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("03", obdConnection.getInputStream(), obdConnection.getOutputStream());
                fullString = ObdDecoder.decodeMode43(ecu.getCalculatedResult());
                ecu.sendRequest("07", obdConnection.getInputStream(), obdConnection.getOutputStream());
                fullString += ObdDecoder.decodeMode43(ecu.getCalculatedResult());
                ecu.sendAtCommand("ATSH84D5F1", obdConnection.getInputStream(), obdConnection.getOutputStream());
                break;
            case "Gen2":
            default:
                // Only the 7E0 reply is decoded. The final ATSH 7E3 sends no request and only
                // leaves that header active for later commands.
                ecu.sendAtCommand("AT SH 7E0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("13 B0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                fullString = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());
                ecu.sendAtCommand("AT SH 7E3", obdConnection.getInputStream(), obdConnection.getOutputStream());
                break;
            case "Gen2_5":
                ecu.sendAtCommand("AT SH 7E0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("13 B0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                fullString = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());
                ecu.sendAtCommand("AT SH 7E2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                break;
            case "Gen3":
                ecu.sendAtCommand("AT SH 7E0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("0A", obdConnection.getInputStream(), obdConnection.getOutputStream());
                surround = ObdDecoder.decodeCodes("4A", ecu.getCalculatedResult());
                ecu.sendRequest("13 B0", obdConnection.getInputStream(), obdConnection.getOutputStream());
                hybrid = ObdDecoder.decodeCodes("53", ecu.getCalculatedResult());
                fullString = surround + hybrid;
                ecu.sendAtCommand("AT SH 7E2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                break;
            case "Gen4":
                // Mode 03 replies start with 43 (0x03 + 0x40). Afterwards the header moves to 7D2
                // for Gen4 or 747 for Gen4_5, the modules readBatteryInfo queries for those
                // protocols.
                ecu.sendAtCommand("ATSH7DF", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("03", obdConnection.getInputStream(), obdConnection.getOutputStream());
                fullString = ObdDecoder.decodeCodes("43", ecu.getCalculatedResult());
                ecu.sendAtCommand("ATSH7D2", obdConnection.getInputStream(), obdConnection.getOutputStream());
                break;
            case "Gen4_5":
                ecu.sendAtCommand("ATSH7DF", obdConnection.getInputStream(), obdConnection.getOutputStream());
                ecu.sendRequest("03", obdConnection.getInputStream(), obdConnection.getOutputStream());
                fullString = ObdDecoder.decodeCodes("43", ecu.getCalculatedResult());
                ecu.sendAtCommand("ATSH747", obdConnection.getInputStream(), obdConnection.getOutputStream());
                break;
        }

        // Same trailing ", " trim as readBatteryInfo.
        return fullString.replaceAll(", $", "");
    }
}
