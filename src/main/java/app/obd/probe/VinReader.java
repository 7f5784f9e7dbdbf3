/*
 * Reads the VIN with request 0902 (mode 09, PID 02) and stores it through ObdConnection.setVin.
 * readVinOnce hex-decodes the 17 characters after the 4902 reply marker. readVin retries up to
 * three times, and only a reply lacking the marker counts as a retryable failure, each one raising
 * the shared responseDelay by 100 before the next try.
 */
package app.obd.probe;

import obd.CommandRunner;

import java.io.IOException;

public abstract class VinReader {

    private static boolean readVinOnce(CommandRunner elm, ObdConnection obdConnection) throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();

        // The delay is applied before every request, so a raise made by a failed attempt takes
        // effect on the next one.
        elm.setResponseTimeDelay(obdConnection.responseDelay);
        elm.sendRequest("0902", obdConnection.getInputStream(), obdConnection.getOutputStream());

        String tempVIN = elm.getCalculatedResult();

        // Replies under 20 characters, and later any reply containing "DATA", count as answered.
        // They return true with "NO VIN NUMBER" and are not retried.
        if (tempVIN.isEmpty() || tempVIN.length() < 20) {
            obdConnection.setVin("NO VIN NUMBER");
            return true;
        }

        // indexOf finds only the first "4902" in the reply.
        int vinPos = tempVIN.indexOf("4902");

        //in case we see "NO DATA" - let's just get out.
        if (tempVIN.toUpperCase().contains("DATA")) {
            obdConnection.setVin("NO VIN NUMBER");
            return true;
        }

        if (vinPos < 0) {
            obdConnection.responseDelay += 100;
            obdConnection.errorMessage = "analyzeVIN index < 0";
            return false;
        } else {
            //skip "4902" and the two-digit frame number
            vinPos += 6;
        }


        //length of the vinNumber is 17
        int vinLength = 17;

        sb.setLength(0);
        // Each step parses two hex digits at vinPos + 2*i as one character, e.g. "57" gives 0x57 =
        // 87 = 'W'. At least 34 hex digits must follow vinPos; fewer make substring throw, and a
        // non-hex pair makes parseInt throw, both propagating out of readVin.
        for (int vinPosition = 0; vinPosition < vinLength; vinPosition++) {
            sb.append(Character.toString((char) Integer.parseInt("" + tempVIN.substring(vinPos + (vinPosition * 2), vinPos + (vinPosition * 2) + 2), 16)));
        }

        //a run of identical characters means no real VIN was reported
        if (((sb.charAt(1) == sb.charAt(2))
                && (sb.charAt(2) == sb.charAt(3))
                && (sb.charAt(3) == sb.charAt(4)))) {
            obdConnection.setVin("NO VIN NUMBER");
        } else {
            // trim drops leading and trailing characters at or below a space, such as padding
            // bytes that decoded to control characters.
            obdConnection.setVin(sb.toString().trim());
        }

        return true;
    }

    /**
     * Makes at most three attempts. Starting from a responseDelay of 0, they run with delays 0,
     * 100 and 200, leaving 300. If all fail it returns false with errorMessage "analyzeVIN index <
     * 0". Exceptions propagate at once without further attempts.
     */
    public static boolean readVin(CommandRunner elm, ObdConnection obdConnection) throws IOException, InterruptedException {
        if (VinReader.readVinOnce(elm, obdConnection)) {
            return true;
        }
        if (VinReader.readVinOnce(elm, obdConnection)) {
            return true;
        }
        if (VinReader.readVinOnce(elm, obdConnection)) {
            return true;
        }
        return false;
    }

}
