// Stand-in for the car behind an ELM327 OBD adapter (no such car or adapter exists here), for tests
// and tries: its engine ECU (7E0 / 7DF), hybrid-battery ECU and combination meter (7C0). The state
// comes from a small Properties file (see gen2.properties) and lives in public fields, so a test can
// change the car between two refreshes; every reply is encoded from the current state with the
// formulas the app's parsers invert. Elm327Stub puts the adapter in front of it.
package elm327;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * One simulated car. {@link #respond} takes the header a request is sent under and the request
 * (upper-case hex without the response-count digit) and gives the reply payload, or null when no
 * module there answers it (the adapter then says NO DATA).
 */
public class Car {
    /** Gen1, Gen2, Gen2_5, Gen3, Gen4 or Gen4_5; any other value has no battery ECU. */
    public String generation;
    public String vin;
    /** 7 and 6 characters of the vehicle code read with 21C1. */
    public String model;
    public String engine;
    /** Number of blocks (cells for Gen4_5). Shorter lists below repeat their last value. */
    public int blocks;
    /** Volts per block, e.g. 15.61 (Gen4_5: volts per cell, e.g. 3.70). */
    public double[] blockVoltages;
    /** Internal-resistance (Gen4_5: trim) byte per block, 1..59. */
    public int[] resistances;
    /** Three battery temperatures in °C. */
    public double[] temperatures;
    public double soc;
    public double deltaSoc;
    /** Battery current in A. */
    public double current;
    /** Charge and discharge limits in kW. */
    public double chargeLimit;
    public double dischargeLimit;
    public double auxVoltage;
    /** Vehicle speed in km/h, engine speed in rpm. */
    public int speed;
    public int rpm;
    /** Gen4 only: current sent offset by 0x8000 (higher trim) instead of in two's complement. */
    public boolean highTrim;
    /** Stored trouble codes such as P0A80, of the battery ECU and of the engine ECU. */
    public final List<String> batteryCodes;
    public final List<String> engineCodes;
    /** Meter settings read with 21AC / 21A7 under 7C0 (0x40 = reverse beep on, 0x00 = belt beep on). */
    public int reverseBeep;
    public int seatBelt;
    /** Set by the control requests: fan level 0..6 (-1 = never set), traction off, maintenance mode. */
    public int fanLevel = -1;
    public boolean tractionOff;
    public boolean maintenanceMode;

    public Car(String path) throws IOException {
        this(load(path));
    }

    public Car(Properties p) {
        generation = p.getProperty("generation", "").trim();
        vin = p.getProperty("vin", "").trim();
        model = p.getProperty("model", "").trim();
        engine = p.getProperty("engine", "").trim();
        String[] volts = list(p, "blockVoltages", "15.6");
        blocks = Integer.parseInt(p.getProperty("blocks", String.valueOf(volts.length)).trim());
        blockVoltages = Arrays.stream(volts).mapToDouble(Double::parseDouble).toArray();
        resistances = Arrays.stream(list(p, "resistances", "30")).mapToInt(Integer::parseInt).toArray();
        temperatures = Arrays.stream(list(p, "temperatures", "25")).mapToDouble(Double::parseDouble).toArray();
        soc = number(p, "soc", 60);
        deltaSoc = number(p, "deltaSoc", 0);
        current = number(p, "current", 0);
        chargeLimit = number(p, "chargeLimit", 0);
        dischargeLimit = number(p, "dischargeLimit", 0);
        auxVoltage = number(p, "auxVoltage", 13.5);
        speed = (int) number(p, "speed", 0);
        rpm = (int) number(p, "rpm", 0);
        highTrim = Boolean.parseBoolean(p.getProperty("highTrim", "true").trim());
        batteryCodes = new ArrayList<>(Arrays.asList(list(p, "batteryCodes", "")));
        engineCodes = new ArrayList<>(Arrays.asList(list(p, "engineCodes", "")));
        batteryCodes.remove("");
        engineCodes.remove("");
        reverseBeep = Integer.parseInt(p.getProperty("reverseBeep", "40").trim(), 16);
        seatBelt = Integer.parseInt(p.getProperty("seatBelt", "00").trim(), 16);
    }

    private static Properties load(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of(path))) {
            p.load(r);
        }
        return p;
    }

    private static String[] list(Properties p, String key, String fallback) {
        return p.getProperty(key, fallback).trim().split("\\s*,\\s*");
    }

    private static double number(Properties p, String key, double fallback) {
        String v = p.getProperty(key);
        return v == null ? fallback : Double.parseDouble(v.trim());
    }

    /** Header the battery ECU answers under, or null when the generation is unknown. */
    public String batteryHeader() {
        switch (generation) {
            case "Gen1": return "84D5F1";
            case "Gen2": return "7E3";
            case "Gen2_5":
            case "Gen3": return "7E2";
            case "Gen4": return "7D2";
            case "Gen4_5": return "747";
            default: return null;
        }
    }

    /**
     * Reply payload for a request, as upper-case hex; several messages are separated by a space.
     * Null means no module at this header answers.
     */
    public synchronized String respond(String header, String req) {
        if (req.length() < 2) return null;
        String svc = req.substring(0, 2), rest = req.substring(2);
        boolean gen1 = generation.equals("Gen1");
        if (gen1 && header.equals("8410F1")) {
            // ISO functional address: every module's codes, one line ending in 0000
            switch (req) {
                case "03": return "43" + dtcHex(batteryCodes) + dtcHex(engineCodes) + "0000";
                case "07": return "470000";
                case "04": batteryCodes.clear(); engineCodes.clear(); return "44";
                default: return null;
            }
        }
        if (header.equals("7C0") && !gen1) return meter(svc, rest);
        boolean eng = header.equals("7DF") || header.equals("7E0");
        boolean bat = header.equals(batteryHeader());
        if (!eng && !bat) return null;
        if (svc.equals("01")) return mode01(rest, bat && gen1);
        if (req.equals("04")) {
            if (eng) engineCodes.clear();
            if (bat || header.equals("7DF")) batteryCodes.clear();
            return "44";
        }
        if (eng) {
            switch (req) {
                case "0902": return vin.isEmpty() ? null : "490201" + ascii(vin, 17);
                case "21C1": return model.isEmpty() ? null : "61C1" + ascii(model, 7) + ascii(engine, 6) + "00";
                case "03": return "43" + counted(engineCodes);
                case "0A": return "4A" + counted(engineCodes);
                default: return svc.equals("13") ? "53" + counted(engineCodes) : null;
            }
        }
        switch (svc) {
            case "21": return multi("61", rest, 2);
            case "22": return multi("62", rest, 4);
            case "13": return "53" + counted(batteryCodes);
            case "0A": return "4A" + counted(batteryCodes);
            case "19":
                return generation.equals("Gen4_5") ? "5903" + dtcHex(batteryCodes) + "0000" : "59" + counted(batteryCodes);
            case "10": return "50" + rest;
            case "30":
                // 3081060x fan level x; 30610040 traction control off; 30610080 maintenance mode
                if (rest.startsWith("8106") && rest.length() == 6) fanLevel = hexAt(rest, 4);
                if (rest.equals("610040")) tractionOff = true;
                if (rest.equals("610080")) maintenanceMode = true;
                return "70" + rest;
            case "2F":
                // 2F2802030x80: fan level x
                if (rest.startsWith("280203") && rest.length() == 10) fanLevel = hexAt(rest, 6);
                return "6F" + rest;
            default: return null;
        }
    }

    private String meter(String svc, String rest) {
        if (svc.equals("21") && rest.equals("AC")) return "61AC" + b(reverseBeep);
        if (svc.equals("21") && rest.equals("A7")) return "61A7" + b(seatBelt);
        if (svc.equals("3B") && rest.length() == 4 && rest.startsWith("AC")) reverseBeep = hexAt(rest, 2);
        else if (svc.equals("3B") && rest.length() == 4 && rest.startsWith("A7")) seatBelt = hexAt(rest, 2);
        else return null;
        return "7B" + rest.substring(0, 2);
    }

    /** Mode 01: engine speed 0C and vehicle speed 0D from any module; Gen1 battery PIDs. */
    private String mode01(String pids, boolean gen1Battery) {
        StringBuilder sb = new StringBuilder("41");
        for (int i = 0; i + 2 <= pids.length(); i += 2) {
            String pid = pids.substring(i, i + 2);
            String d = pid.equals("0C") ? w(rpm * 4L) : pid.equals("0D") ? b(speed) : gen1Battery ? gen1(pid) : null;
            if (d == null) return null;
            sb.append(pid).append(d);
        }
        return sb.length() > 2 ? sb.toString() : null;
    }

    private String gen1(String pid) {
        int p = Integer.parseInt(pid, 16);
        StringBuilder sb = new StringBuilder();
        if (p >= 0xA4 && p <= 0xAD) {
            // two block voltages per PID (AD: one), volts x 100; blocks past the count read 0
            for (int i = 2 * (p - 0xA4); i < Math.min(2 * (p - 0xA4) + 2, 19); i++)
                sb.append(w(i < blocks ? Math.round(volts(i) * 100) : 0));
            return sb.toString();
        }
        if (p >= 0xCA && p <= 0xCE) {
            for (int i = 4 * (p - 0xCA); i < Math.min(4 * (p - 0xCA) + 4, 19); i++)
                sb.append(b(i < blocks ? ir(i) : 0));
            return sb.toString();
        }
        switch (pid) {
            case "A3": return w(Math.round((current + 128) * 100));
            case "BC": return b(Math.round(deltaSoc * 2));
            case "91": return b(Math.round(soc * 2));
            case "D0": return b(Math.round(temp(0) + 40)) + b(Math.round(temp(1) + 40)) + b(Math.round(temp(2) + 40));
            default: return null;
        }
    }

    /**
     * Services 21 and 22 with one or more PIDs / DIDs: the answered ones, each followed by its data,
     * after one service byte. Unknown ones are left out; none known gives null. In a multi-DID
     * request 1002 (aux battery) comes as a message of its own, as the app expects.
     */
    private String multi(String service, String ids, int len) {
        boolean combined = ids.length() > len;
        StringBuilder sb = new StringBuilder(service);
        String aux = "";
        for (int i = 0; i + len <= ids.length(); i += len) {
            String id = ids.substring(i, i + len);
            String d = data(id, combined);
            if (d == null) continue;
            if (combined && id.equals("1002")) aux = " 621002" + d;
            else sb.append(id).append(d);
        }
        if (sb.length() == 2) return aux.isEmpty() ? null : aux.trim();
        return sb + aux;
    }

    private String data(String id, boolean combined) {
        int n = blocks;
        StringBuilder sb = new StringBuilder();
        switch (generation) {
            case "Gen2":
            case "Gen2_5":
                switch (id) {
                    case "CE": // SOC/2, current, up to 17 block voltages (value + 327.68) x 100
                        sb.append(b(Math.round(soc * 2))).append(offset(current));
                        for (int i = 0; i < Math.min(n, 17); i++) sb.append(offset(volts(i)));
                        return sb.toString();
                    case "D0": // 15 unread bytes, one IR byte per block, end mark
                        sb.append("00".repeat(15));
                        for (int i = 0; i < n; i++) sb.append(b(ir(i)));
                        return sb.append("00").toString();
                    case "CF": // block voltages past 17, then 18 bytes
                        for (int i = 17; i < n; i++) sb.append(offset(volts(i)));
                        int[] f = new int[18];
                        int k = generation.equals("Gen2_5") && n == 15 ? 1 : 3;
                        f[k] = (int) Math.round((current + 25.6) / 0.2);
                        f[k + 1] = (int) Math.round((chargeLimit / 1.34 + 64) * 2);
                        f[k + 2] = (int) Math.round((dischargeLimit / 1.34 + 64) * 2);
                        f[k + 3] = (int) Math.round(deltaSoc * 100);
                        for (int j = 0; j < 3; j++) { // °F = raw x 0.018 - 557.82
                            long t = Math.round((temp(j) * 1.8 + 32 + 557.82) / 0.018);
                            f[10 + 2 * j] = (int) Math.min(Math.max(t, 0), 0xFFFF) >> 8;
                            f[11 + 2 * j] = (int) Math.min(Math.max(t, 0), 0xFFFF) & 0xFF;
                        }
                        for (int x : f) sb.append(b(x));
                        return sb.toString();
                    default: return null;
                }
            case "Gen3":
                switch (id) {
                    case "01": return "00".repeat(21) + b(Math.round(soc / 0.3922));
                    case "81":
                        for (int i = 0; i < n; i++) sb.append(w(Math.round(volts(i) * 100 / 0.122)));
                        return sb.append("00000000").toString();
                    case "95":
                        for (int i = 0; i < n; i++) sb.append(b(ir(i)));
                        return sb.append("00").toString();
                    case "87": // two unread bytes, three temperatures in °F: raw x scale - 58
                        sb.append("0000");
                        for (int j = 0; j < 3; j++) sb.append(w(Math.round((temp(j) * 1.8 + 90) / (combined ? 0.007 : 0.00703))));
                        return sb.toString();
                    case "98":
                        return offset(current) + b(Math.round((chargeLimit / 1.34 + 64) * 2))
                                + b(Math.round((dischargeLimit / 1.34 + 64) * 2)) + b(Math.round(deltaSoc * 2));
                    default: return null;
                }
            case "Gen4":
            case "Gen4_5":
                boolean li = generation.equals("Gen4_5");
                switch (id) {
                    case "1809":
                    case "1813":
                        if (li) return null;
                        for (int i = 0; i < n; i++)
                            sb.append(id.equals("1809") ? w(Math.round(volts(i) * 100 / 0.122)) : b(ir(i)));
                        return id.equals("1813") ? sb.append("00").toString() : sb.toString();
                    case "1816":
                    case "181B":
                    case "182F":
                        if (!li) return null;
                        for (int i = 0; i < n; i++)
                            sb.append(id.equals("1816") ? w(Math.round(volts(i) / 0.000076)) : b(ir(i)));
                        return id.equals("1816") ? sb.toString() : sb.append("00").toString();
                    case "1814": // °F = raw x 0.007 - 58; six words past 39 blocks, the first three read
                        for (int j = 0; j < (n > 39 ? 6 : 3); j++) sb.append(w(Math.round((temp(j % 3) * 1.8 + 90) / 0.007)));
                        return sb.toString();
                    case "1F5B": return b(Math.round(soc / 0.3922));
                    case "180D": return b(Math.round(deltaSoc * 2));
                    case "1F9A": // 4 unread bytes, then current x 10
                        long a = Math.round(current * 10);
                        return "00000000" + (highTrim ? w(0x8000 + a) : w(a & 0xFFFF));
                    case "1807": return offset(chargeLimit) + offset(dischargeLimit);
                    case "1F0D": return b(speed);
                    case "1F0C": return w(rpm * 4L);
                    case "1002": return w(Math.round(auxVoltage * 833));
                    default: return null;
                }
            default: return null;
        }
    }

    private double volts(int i) {
        return blockVoltages[Math.min(i, blockVoltages.length - 1)];
    }

    private int ir(int i) {
        return resistances[Math.min(i, resistances.length - 1)];
    }

    private double temp(int i) {
        return temperatures[Math.min(i, temperatures.length - 1)];
    }

    /** (value + 327.68) x 100 as one word, the app's "raw / 100 - 327.68". */
    private static String offset(double v) {
        return w(Math.round((v + 327.68) * 100));
    }

    /** Count as two decimal digits (the app reads it so), then the codes. */
    private static String counted(List<String> codes) {
        return String.format(Locale.ROOT, "%02d", Math.min(codes.size(), 99)) + dtcHex(codes);
    }

    /** P0A80 -> 0A80, C1234 -> 5234, B0001 -> 8001, U0100 -> C100. */
    private static String dtcHex(List<String> codes) {
        StringBuilder sb = new StringBuilder();
        for (String c : codes) {
            String u = c.trim().toUpperCase(Locale.ROOT);
            int first = "PCBU".indexOf(u.charAt(0)) * 4 + Character.digit(u.charAt(1), 16);
            sb.append("0123456789ABCDEF".charAt(first)).append(u, 2, 5);
        }
        return sb.toString();
    }

    private static String ascii(String s, int len) {
        StringBuilder sb = new StringBuilder();
        String padded = String.format("%-" + len + "s", s).substring(0, len);
        for (char c : padded.toCharArray()) sb.append(b(c & 0x7F));
        return sb.toString();
    }

    private static int hexAt(String s, int at) {
        return Integer.parseInt(s.substring(at, at + 2), 16);
    }

    private static String b(long v) {
        return String.format("%02X", Math.min(Math.max(v, 0), 0xFF));
    }

    private static String w(long v) {
        return String.format("%04X", Math.min(Math.max(v, 0), 0xFFFF));
    }
}
