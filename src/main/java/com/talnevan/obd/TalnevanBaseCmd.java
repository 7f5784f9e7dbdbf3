/*
 * Base for ELM327-style OBD commands built on the ObdCommand library. A run sends cmd, reads the
 * text up to the '>' prompt and strips everything but uppercase hex digits from rawData. A
 * subclass's performCalculations then decodes that into the shared speed, RPM, SOC and related
 * fields. Every run and flush method locks on the class object, so commands from different
 * instances never interleave on the link. The variants differ in whether they replace cmd, set the
 * response delay, check for error replies and run calculations.
 */
package com.talnevan.obd;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.exceptions.BusInitException;
import com.github.pires.obd.exceptions.MisunderstoodCommandException;
import com.github.pires.obd.exceptions.ResponseException;
import com.github.pires.obd.exceptions.StoppedException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;
import com.github.pires.obd.exceptions.UnsupportedCommandException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TalnevanBaseCmd extends ObdCommand {
    private static Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");
    /**
     * Strips bus-init notices and every literal dot.
     */
    private static Pattern BUSINIT_PATTERN = Pattern.compile("(BUS INIT)|(BUSINIT)|(\\.)");
    private static Pattern SEARCHING_PATTERN = Pattern.compile("SEARCHING");
    /**
     * The hex-column pattern drops multi-frame line prefixes such as "0:". The non-hex pattern
     * then removes anything that is not an uppercase hex digit, lowercase letters included.
     */
    private static Pattern HEX_COLUMN_PATTERN = Pattern.compile("[0-9A-F]:");
    private static Pattern NONE_HEX_PATTERN = Pattern.compile("[^A-F0-9]");

    /**
     * Each class here is instantiated and asked whether rawData is its error reply; the first
     * match is thrown.
     */
    private final Class[] ERROR_CLASSES = {
            UnableToConnectException.class,
            BusInitException.class,
            MisunderstoodCommandException.class,
            StoppedException.class,
            UnknownErrorException.class,
            UnsupportedCommandException.class
    };

    /**
     * The getters return these same list objects, so callers share and can change them.
     */
    public List<Float> voltages = new ArrayList<>();
    public List<Integer> IRs = new ArrayList<>();
    public List<Float> temperatures = new ArrayList<>();

    private Float Speed=0.0f;
    private Float SOC=0.0f;
    private Float DeltaSOC=0.0f;
    private Float ChargeCtl=0.0f;


    private Float amp=0.0f;
    public int numOfBlocks = 14;
    private int RPM = 0;

    public TalnevanBaseCmd(TalnevanBaseCmd other) {
        super(other);
    }

    public TalnevanBaseCmd(String command) {
        super(command);
    }

    @Override
    public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
        // Class-wide lock, as in the other run variants, so no two commands share the streams at once.
        synchronized (TalnevanBaseCmd.class) {
            sendCommand(out);
            readResult(in);
        }
    }

    public void run(long responseDelay, InputStream in, OutputStream out) throws IOException, InterruptedException {
        // Class-wide lock: only one of these runs at a time across all TalnevanBaseCmd instances.
        synchronized (TalnevanBaseCmd.class) {
            // Stored on the instance, so the delay also applies to later runs.
            responseDelayInMs = responseDelay;
            sendCommand(out);
            readResult(in);
        }
    }

    public void run(String commandStr, long responseDelay, InputStream in, OutputStream out) throws IOException, InterruptedException {
        synchronized (TalnevanBaseCmd.class) {
            // Overwrites cmd, so later runs of this instance send commandStr too.
            cmd = commandStr;
            responseDelayInMs = responseDelay;
            sendCommand(out);
            readResult(in);
        }
    }

    public boolean runInitCheck(String commandStr, InputStream in, OutputStream out) throws IOException, InterruptedException {
        synchronized (TalnevanBaseCmd.class) {
            cmd = commandStr;
            sendCommand(out);
            readRawData(in);
            // Skips error checking and cleanup. The check passes when the raw reply contains "OK"
            // or "ELM327" in any letter case.
            return (rawData.toUpperCase().contains("OK") || rawData.toUpperCase().contains("ELM327"));
        }
    }

    public void runNoErrorCheck(String commandStr, InputStream in, OutputStream out) throws IOException, InterruptedException {
        synchronized (TalnevanBaseCmd.class) {
            cmd = commandStr;
            sendCommand(out);
            readRawData(in);
            // Cleanup runs before calculations, so subclasses see only hex digits. Error checking
            // is skipped, so an error reply just reduces to whatever hex characters remain.
            cleanUpData4Process();
            performCalculations();
        }
    }

    public void runWithTimeOut(String commandStr, InputStream in, OutputStream out) throws IOException, InterruptedException {
        synchronized (TalnevanBaseCmd.class) {
            cmd = commandStr;
            sendCommand(out);
            // The fixed 200 ms pause gives reply bytes time to arrive, because readRawDataTimeOut
            // reads nothing when none are waiting. No calculations run here.
            Thread.sleep(200);
            readRawDataTimeOut(in);
            cleanUpData4Process();
        }
    }

    @Override
    protected void readResult(InputStream in) throws IOException {
        readRawData(in);
        // Errors are checked on the raw text before cleanup strips its non-hex characters.
        checkForErrors();
        cleanUpData4Process();
        performCalculations();
    }

    public void flushBuffer(InputStream in) throws IOException, InterruptedException {
        synchronized (TalnevanBaseCmd.class) {
            readJunk(in);
        }
    }

    protected void readJunk(InputStream in) throws IOException {

        byte b = 0;
        char c = ' ';

        // Drains only when bytes are waiting. It stops at the first '>' or at end of stream, and
        // discards everything it read.
        if (in.available() > 0) {
            // read until '>' arrives OR end of stream reached
            while (true) {
                b = (byte) in.read();
                // read() returning -1 casts to byte -1. Any byte value 0x80 to 0xFF also becomes
                // negative and ends the loop.
                if (b <= -1)
                    break;

                c = (char) b;
                if (c == '>') // read until '>' arrives
                    return;
            }
        }
    }

    void checkForErrors() {
        for (Class<? extends ResponseException> errorClass : ERROR_CLASSES) {
            ResponseException messageError = null;
            try {
                // newInstance needs an accessible no-argument constructor; if that fails, the
                // reflective exception is rethrown unchecked.
                messageError = errorClass.newInstance();
                messageError.setCommand(this.cmd);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (messageError.isError(rawData))
                throw messageError;
        }
    }

    protected void cleanUpData4Process() {

        // Example: "0:410C 1A" becomes "410C 1A" and then "410C1A".
        rawData = removeAll(HEX_COLUMN_PATTERN, rawData);
        rawData = removeAll(NONE_HEX_PATTERN, rawData);
    }

    @Override
    protected void fillBuffer() {

        rawData = removeAll(HEX_COLUMN_PATTERN, rawData);
        rawData = removeAll(NONE_HEX_PATTERN, rawData);

        // Rebuilds the buffer from scratch, one integer per two hex characters. A trailing odd
        // character is dropped, so "410C1" yields [0x41, 0x0C].
        buffer.clear();

        int begin=0,end=2;

        while (end <= rawData.length()){
            String singleChar = rawData.substring(begin,end);
            buffer.add(Integer.decode("0x" + singleChar));
            begin=end;
            end+=2;
        }
    }

    /**
     * When no bytes are waiting, this returns at once and leaves rawData empty.
     */
    protected void readRawDataTimeOut(InputStream in) throws IOException {
        StringBuilder res = new StringBuilder();
        byte b = 0;
        char c = ' ';

        // read until '>' arrives OR end of stream reached
        if (in.available() > 0) {
            while (true) {
                b = (byte) in.read();
                if (b <= -1)
                    break;

                c = (char) b;
                if (c == '>') // read until '>' arrives
                    break;
                res.append((char) b);
            }
        }

        /*
         * Imagine the following response 41 0c 00 0d.
         *
         * ELM sends strings!! So, ELM puts spaces between each "byte". And pay
         * attention to the fact that I've put the word byte in quotes, because 41
         * is actually TWO bytes (two chars) in the socket. So, we must do some more
         * processing..
         */
        rawData = removeAll(SEARCHING_PATTERN, res.toString());
        rawData = removeAll(WHITESPACE_PATTERN, rawData);
        // Runs after whitespace removal, so "BUS INIT" is already gone and "BUSINIT" and every '.'
        // are deleted here.
        rawData = removeAll(BUSINIT_PATTERN, rawData);
    }

    @Override
    public String getFormattedResult() {
        // Both results return the cleaned rawData string rather than a decoded value.
        return rawData;
    }

    @Override
    public String getCalculatedResult() {
        return rawData;
    }

    @Override
    /**
     * This method exists so that for each command, there must be a method that is
     * called only once to perform calculations.
     */
    protected void performCalculations() {


    }

    @Override
    public String getName() {
        return "BigWheel";
    }

    public List<Float> getVoltages() {
        return voltages;
    }

    public List<Integer> getIRs() {
        return IRs;
    }

    public List<Float> getTemperatures() {
        return temperatures;
    }

    public void setSpeed(Float speed) {
        Speed = speed;
    }

    public Float getSpeed() {
        return Speed;
    }

    public void setRPM(int rpm) {
        RPM = rpm;
    }

    public int getRPM() {
        return RPM;
    }

    public void setSOC(Float value) {
        SOC = value;
    }

    public Float getSOC() {
        return SOC;
    }

    public void setDeltaSOC(Float value) {
        DeltaSOC = value;
    }

    public Float getDeltaSOC() {
        return DeltaSOC;
    }

    public void setChargeCtl(Float value) {
        ChargeCtl = value;
    }

    public Float getChargeCtl() {
        return ChargeCtl;
    }

    public Float getAmp() {
        return amp;
    }

    public void setAmp(Float value) {
        amp = value;
    }

    @Override
    public ArrayList<Integer> getBuffer() {
        return buffer;
    }

    /**
     * Deletes every match of pattern from input.
     */
    private static String removeAll(Pattern pattern, String input) {
        return pattern.matcher(input).replaceAll("");
    }
}
