package com.talnevan.util;

public class TranslateErrorCode {
    public static String formatErrorCode(String s) {
        String s_Error = s, return_s_value = "";
        // The fourth character holds the number of codes; each code has four characters after the header.
        int length = s_Error.length();
        if (length < 4)
            return "";

        // Total Code
        String number = s_Error.substring(3, 4);
        int nTotal = 0;
        try {
            nTotal = Integer.parseInt(number);
        } catch (Exception e) {
            return "";
        }

        // there is no error, exit.
        if (nTotal == 0)
            return "";

        if (s_Error.length() < 4 + nTotal * 4)
            return "";

        for (int i = 0; i < nTotal; i++) {
            String error_code = s_Error.substring(4 + 4 * i, 8 + 4 * i);
            // Translate Code Ex: 120F = PXXXX(System)
            String error_str = TranslateErrorCode.translateCodeType(error_code) + error_code;
            if (return_s_value.contains(error_str))
                continue; // we don't show mult-error, such as two C1000

            return_s_value += error_str + ", ";
        }
        return_s_value = return_s_value.substring(0, return_s_value.length() - 2);
        return return_s_value;
    }

    public static String formatErrorCodeGen4_5(String s) {
        String s_Error = s, return_s_value = "";
        // codes follow the 5903 header; a zero code ends the list
        if (s_Error.contains("5903"))
            s_Error = s_Error.substring(s_Error.indexOf("5903") + 4);
        int length = s_Error.length();
        if (length < 4)
            return "";

        int nTotal = -1;
        int offset = 0;
        int index = 0, end = 0;
        int codeValue = 10;
        String error_code;

        while (codeValue > 0 && offset < length) {
            index = offset;
            end = index + 4;
            error_code = s_Error.substring(index, end);
            codeValue = Integer.parseInt(error_code, 16);
            nTotal++;
            offset = end;
        }
        // the last code read is not counted
        if (nTotal == 0)
            return "";

        for (int i = 0; i < nTotal; i++) {
            error_code = s_Error.substring(4 * i, 4 + 4 * i);
            // Translate Code Ex: 120F = PXXXX(System)
            String error_str = TranslateErrorCode.translateCodeType(error_code) + error_code;
            if (return_s_value.contains(error_str))
                continue; // we don't show mult-error, such as two C1000

            return_s_value += error_str + ", ";
        }
        return_s_value = return_s_value.substring(0, return_s_value.length() - 2);
        return return_s_value;
    }

    /*
     * Codes follow the 43 header; a zero code ends the list.
     */
    public static String formatErrorCodeGen1(String s) {
        String s_Error = s, return_s_value = "";
        if (!s_Error.contains("43"))
            return "";
        s_Error = s_Error.substring(s_Error.indexOf("43") + 2);

        int length = s_Error.length();
        if (length < 4)
            return "";

        int nTotal = -1, offset = 0;
        int index = 0, end = 0;
        int codeValue = 10;
        String error_code;

        while (codeValue > 0 && offset < length) {
            index = offset;
            end = index + 4;
            error_code = s_Error.substring(index, end);
            codeValue = Integer.parseInt(error_code, 16);
            nTotal++;
            offset = end;
        }
        // the last code read is not counted
        if (nTotal == 0)
            return "";

        for (int i = 0; i < nTotal; i++) {
            error_code = s_Error.substring(4 * i, 4 + 4 * i);
            // Translate Code Ex: 120F = PXXXX(System)
            String error_str = TranslateErrorCode.translateCodeType(error_code) + error_code;
            if (return_s_value.contains(error_str))
                continue; // we don't show mult-error, such as two C1000

            return_s_value += error_str + ", ";
        }
        return_s_value = return_s_value.substring(0, return_s_value.length() - 2);
        return return_s_value;
    }

    /**
     * TranslateCodeType
     * Maps bits 16 and 15 of the code to its type:
     * 00 Powertrain P
     * 01 Chassis C
     * 10 Body B
     * 11 Network U
     */
    public static String translateCodeType(String error_code) {
        String codeType = "P";
        long v = Long.parseLong(error_code, 16);
        long v_bit16 = 0x1 << 15;
        boolean bit16 = (((v & v_bit16)) == 0) ? false : true;
        long v_bit15 = 0x1 << 14;
        boolean bit15 = (((v & v_bit15)) == 0) ? false : true;
        switch ((bit16 ? "1" : "0") + (bit15 ? "1" : "0")) {
        case "00": // Powertrain dtc - P
            codeType = "P";
            break;
        case "01": // Chassis dtc - C
            codeType = "C";
            break;
        case "10": // Body dtc - B
            codeType = "B";
            break;
        case "11": // Network dtc - U
            codeType = "U";
            break;
        default: // it should not come here, otherwise, data might be corrupted.
            codeType = "P";
        }
        return codeType;
    }
}
