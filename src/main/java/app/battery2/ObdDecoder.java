/*
 * Turns hexadecimal diagnostic responses into a comma-separated list of trouble codes such as
 * P0133. Each decoder finds the payload after a marker and splits it into four-digit entries. It
 * builds each code from categoryOf applied to the entry's first digit, followed by the other three
 * digits. decodeCodes takes the number of entries from a decimal count field, while decodeMode43
 * and decodeMode5903 read entries until the first zero entry.
 */
package app.battery2;

public abstract class ObdDecoder {

    /**
     * Two characters are skipped from the marker's start whatever the prefix length. With prefix
     * 43, 430201330420 becomes 0201330420. Count 02 then leaves 01330420, which decodes to P0133,
     * P0420. Without the marker, the first two characters are dropped.
     */
    public static String decodeCodes(String prefix, String hex) {
        int len = hex.length();
        if (len < 4) return "";

        String filtered;
        if (hex.indexOf(prefix) == -1) {
            filtered = hex.substring(2);
        } else {
            filtered = hex.substring(hex.indexOf(prefix) + 2);
        }

        try {
            // The count is decimal, so a field such as 0A lands in the catch and yields an empty
            // string.
            int count = Integer.parseInt(filtered.substring(0, 2));
            String trimmed = filtered.substring(2);
            // Caps the count at the number of whole four-digit entries present, so a short
            // response decodes what it has.
            if (trimmed.length() / 4 < count) {
                count = trimmed.length() / 4;
            }

            if (count == 0) return "";

            String result = "";
            for (int i = 0; i < count; i++) {
                String prefixChar = trimmed.substring(i * 4, i * 4 + 1);
                String code = trimmed.substring(i * 4 + 1, i * 4 + 4);
                String formattedCode = categoryOf(prefixChar) + code;

                // A repeated code is kept once, checked against the text built so far.
                if (!result.contains(formattedCode)) {
                    result += formattedCode + ", ";
                }
            }

            if (result != null && result.length() > 1 && result.charAt(result.length() - 2) == ',') {
                result = result.substring(0, result.length() - 2);
            }

            return result;
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String decodeMode43(String hex) {
        if (hex.contains("43")) {
            String filtered = hex.substring(hex.indexOf("43") + 2);

            if (filtered.length() < 4) return "";

            int length = filtered.length();
            int index = 0;
            // Any positive start value lets the loop read the first entry.
            int entry = 10;
            int count = 0;

            // read complete 4-digit entries until a zero entry (not counted) or the end is reached
            while (entry > 0 && index + 4 <= length) {
                // Entries are hex, and a non-hex entry throws NumberFormatException to the caller,
                // as this method has no catch. With 43013300000420, reading stops at 0000 and only
                // P0133 is returned.
                entry = Integer.parseInt(filtered.substring(index, index + 4), 16);
                index += 4;
                if (entry > 0) count++;
            }

            if (count == 0) return "";

            String result = "";
            // Entries are re-read from the start; the first count entries all precede the zero
            // entry.
            for (int i = 0; i < count; i++) {
                String prefix = filtered.substring(i * 4, i * 4 + 1);
                String code = filtered.substring(i * 4 + 1, i * 4 + 4);
                String formattedCode = categoryOf(prefix) + code;

                if (!result.contains(formattedCode)) {
                    result += formattedCode + ", ";
                }
            }

            if (result != null && result.length() > 1 && result.charAt(result.length() - 2) == ',') {
                result = result.substring(0, result.length() - 2);
            }

            return result;
        }

        return "";
    }

    public static String decodeMode5903(String hex) {
        String filtered = hex;
        // Without the 5903 marker, the whole string is read as entries.
        if (hex.contains("5903")) {
            filtered = hex.substring(hex.indexOf("5903") + 4);
        }

        if (filtered.length() < 4) return "";

        int length = filtered.length();
        int index = 0;
        int entry = 10;
        int count = 0;

        // read complete 4-digit entries until a zero entry (not counted) or the end is reached
        while (entry > 0 && index + 4 <= length) {
            entry = Integer.parseInt(filtered.substring(index, index + 4), 16);
            index += 4;
            if (entry > 0) count++;
        }

        if (count == 0) return "";

        String result = "";
        for (int i = 0; i < count; i++) {
            String prefix = filtered.substring(i * 4, i * 4 + 1);
            String code = filtered.substring(i * 4 + 1, i * 4 + 4);
            String formattedCode = categoryOf(prefix) + code;

            if (!result.contains(formattedCode)) {
                result += formattedCode + ", ";
            }
        }

        if (result != null && result.length() > 1 && result.charAt(result.length() - 2) == ',') {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }


    /**
     * The digit's value divided by four picks the letter P, C, B or U, and the remainder gives the
     * second character, so A (10) maps to B2. Lowercase digits and any other input fall to the
     * default P0.
     */
    public static String categoryOf(String str) {
        switch (str) {
            case "0": return "P0";
            case "1": return "P1";
            case "2": return "P2";
            case "3": return "P3";
            case "4": return "C0";
            case "5": return "C1";
            case "6": return "C2";
            case "7": return "C3";
            case "8": return "B0";
            case "9": return "B1";
            case "A": return "B2";
            case "B": return "B3";
            case "C": return "U0";
            case "D": return "U1";
            case "E": return "U2";
            case "F": return "U3";
            default: return "P0";
        }
    }
}
