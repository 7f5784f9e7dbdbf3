/*
 * Maps the names the command classes use onto a few storage slots: three base list fields, four
 * base values, and three fields held here. Subclasses pass their request to the constructor and
 * set cellCount when they read per-block data. performCalculations then writes through the setters
 * below. Screens read the results through getters whose names often differ from the data they
 * return, so each reading has to be traced through the slot mapping, not its name.
 */
package obd;

import com.talnevan.obd.TalnevanBaseCmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The runner every current command extends: TalnevanBaseCmd's send / read-to-'>' / clean-to-hex
 * logic under the names the current code calls. The lists and the value slots carry several
 * names each, because the command sets name the same data differently.
 */
public class CommandRunner extends TalnevanBaseCmd {

    /** Block voltages. */
    public final List<Float> cellVoltages = voltages;
    /**
     * Field initialisers run after TalnevanBaseCmd's constructor, so each alias refers to the list
     * object the base field holds at that point; clearing through one name empties all of them.
     */
    public final List<Float> resistances = voltages;
    public final List<Float> primaryValues = voltages;
    /** Per-block internal resistance, trim or balance bytes. */
    public final List<Integer> cellValues = IRs;
    public final List<Integer> internalResistances = IRs;
    public final List<Integer> pagingValues = IRs;
    /** Pack temperatures. */
    public final List<Float> extraValues = temperatures;

    /**
     * The default block count; the Gen3 block commands overwrite it in their constructors before
     * any parse.
     */
    public int cellCount = 14;

    private Float dischargeCtl = 0.0f;
    private Float auxVoltage = 0.0f;
    private Float batteryCurrent = 0.0f;

    public CommandRunner(String command) {
        super(command);
    }

    public void execute(long delay, InputStream in, OutputStream out) throws IOException, InterruptedException {
        // Runs without a command string, unlike executeCommand, which passes one through.
        run(delay, in, out);
    }

    public void executeCommand(String command, long delay, InputStream in, OutputStream out) throws IOException, InterruptedException {
        run(command, delay, in, out);
    }

    public boolean sendAtCommand(String command, InputStream in, OutputStream out) throws IOException, InterruptedException {
        // Only this variant returns runInitCheck's result; setHeader and send call the same method
        // and drop it.
        return runInitCheck(command, in, out);
    }

    public void setHeader(String command, InputStream in, OutputStream out) throws IOException, InterruptedException {
        runInitCheck(command, in, out);
    }

    public void send(String command, InputStream in, OutputStream out) throws IOException, InterruptedException {
        runInitCheck(command, in, out);
    }

    public void sendCommand(String command, InputStream in, OutputStream out) throws IOException, InterruptedException {
        // sendCommand, sendRequest and query behave the same: all three go through
        // runNoErrorCheck.
        runNoErrorCheck(command, in, out);
    }

    public void sendRequest(String command, InputStream in, OutputStream out) throws IOException, InterruptedException {
        runNoErrorCheck(command, in, out);
    }

    public void query(String command, InputStream in, OutputStream out) throws IOException, InterruptedException {
        runNoErrorCheck(command, in, out);
    }

    public void sendMultiCommand(String command, InputStream in, OutputStream out) throws IOException, InterruptedException {
        runWithTimeOut(command, in, out);
    }

    public void flushInput(InputStream in) throws IOException, InterruptedException {
        flushBuffer(in);
    }

    public List<Float> getValues() {
        return getVoltages();
    }

    /** State of charge. */
    @Override
    public Float getSpeed() {
        // Overrides the base getSpeed to return SOC; the base speed value is read through getFuel
        // instead.
        return getSOC();
    }

    public void setPackCurrent(float value) {
        // setPackCurrent, setStateOfCharge and setModuleResistance all write the SOC slot, so the
        // last one called before a read wins.
        setSOC(value);
    }

    public void setStateOfCharge(float value) {
        setSOC(value);
    }

    public void setModuleResistance(float value) {
        setSOC(value);
    }

    /** Delta SOC. */
    public Float getCoolant() {
        return getDeltaSOC();
    }

    public void setResistanceLimit(float value) {
        // setResistanceLimit, setInternalResistance and setStateOfHealth all write the slot
        // getCoolant reads; the Gen3 commands store the 2198 delta-SOC byte here.
        setDeltaSOC(value);
    }

    public void setInternalResistance(float value) {
        setDeltaSOC(value);
    }

    public void setStateOfHealth(float value) {
        setDeltaSOC(value);
    }

    /** Pack current. */
    public Float getTemperature() {
        return getAmp();
    }

    public void setPackResistance(float value) {
        // The Gen3 current reading is stored through setPackResistance, so getTemperature returns
        // it.
        setAmp(value);
    }

    public void setPackVoltage(float value) {
        setAmp(value);
    }

    public void setAmpBlock(float value) {
        setAmp(value);
    }

    /** Charge control. */
    public Float getLoad() {
        return getChargeCtl();
    }

    public void setModuleResistanceLow(float value) {
        setChargeCtl(value);
    }

    public void setMaxChargePower(float value) {
        setChargeCtl(value);
    }

    public void setCellVoltage1(float value) {
        setChargeCtl(value);
    }

    /** Discharge control. */
    public Float getPressure() {
        return dischargeCtl;
    }

    public void setModuleResistanceHigh(float value) {
        // Discharge control, like the auxiliary voltage, is kept in this class instead of a base
        // slot and starts at 0.
        dischargeCtl = value;
    }

    public void setMaxDischargePower(float value) {
        dischargeCtl = value;
    }

    public void setCellVoltage2(float value) {
        dischargeCtl = value;
    }

    /** Auxiliary 12 V battery voltage. */
    public Float getVoltage() {
        return auxVoltage;
    }

    public void setAuxVoltage(float value) {
        auxVoltage = value;
    }

    /** Vehicle speed. */
    public Float getFuel() {
        return super.getSpeed();
    }

    public void setWheelSpeed(float value) {
        // Writes the base speed slot, which getFuel reads.
        setSpeed(value);
    }

    /** Engine speed. */
    public void setVehicleSpeed(int value) {
        // EngineRpmCommand's reading lands in the base RPM slot through this method.
        setRPM(value);
    }

    public void setBatteryCurrent(float value) {
        batteryCurrent = value;
    }
}
