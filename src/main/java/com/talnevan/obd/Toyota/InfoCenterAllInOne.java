/*
 * Polls a vehicle's battery and drivetrain data over an OBD link and keeps the latest readings for
 * display. The constructor reads the global isOBDFast flag to pick a mode. It then builds a
 * command set for the configured vehicle generation and sends a header setup string through a
 * fresh base command. Each later run() call executes those commands on the shared socket streams
 * and copies their results into fields that the getters return. Fast mode uses one combined
 * battery command plus one engine command. Slow mode uses one command per quantity and throttles
 * some reads with delayCounter. The mode must not change between construction and run(), because
 * each run path uses only the commands its matching update method created.
 */
package com.talnevan.obd.Toyota;

import com.talnevan.obd.EngineAllInOneCmd;
import com.talnevan.obd.TalnevanBaseCmd;
import com.talnevan.obd.RPMBlockCmd;
import com.talnevan.obd.SpeedBlockCmd;
import com.talnevan.obd.Toyota.Prius.Demo.DemoCmd;
import com.talnevan.obd.Toyota.Prius.Gen1.DeltaSOCBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen2.AllInOneBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen2.IRBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen2.TemperatureBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen2.VoltageBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen3.AmpBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen3.SOCBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen4.AmpHigherTrimBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen4.ChargeCtrlCmd;
import com.talnevan.obd.Toyota.Prius.Gen4.DeltaSOCCmd;
import com.talnevan.obd.Toyota.Prius.Gen4.IRLithiumBlockCmd;
import com.talnevan.obd.Toyota.Prius.Gen4.TemperatureBattCmd;
import com.talnevan.obd.Toyota.Prius.Gen4.VoltageLithiumBlockCmd;
import com.talnevan.services.GlobalInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One polling session: construct it once (which does I/O at once), then call run() repeatedly,
 * reading the getters between calls.
 */
public class InfoCenterAllInOne {

    /**
     * Base command built by initOBD from an empty string; here it is used only to send the ATSH
     * header check before the generation-specific commands run.
     */
    public TalnevanBaseCmd obd = null;

    /**
     * Fast-mode commands: batteryCmd and engineCmd are created only by updateFast, and demoCmd
     * only for the "Demo" generation in either mode.
     */
    private TalnevanBaseCmd batteryCmd = null;
    private TalnevanBaseCmd engineCmd = null;
    private DemoCmd demoCmd = null;

    /**
     * Slow-mode commands, one per quantity. Which ones are non-null depends on the generation
     * branch in updateSlow; for example, SOCCmd and ampCmd stay null for Gen2_5 and the default
     * branch.
     */
    private TalnevanBaseCmd voltageCmd = null;
    private TalnevanBaseCmd temperatureCmd = null;
    private TalnevanBaseCmd IRCmd = null;
    private TalnevanBaseCmd SOCCmd = null;
    private TalnevanBaseCmd DeltaSOCCmd = null;
    private TalnevanBaseCmd ampCmd = null;
    private TalnevanBaseCmd chgCtrlCmd = null;

    private TalnevanBaseCmd speedCmd = null;
    private TalnevanBaseCmd RPMCmd = null;

    /**
     * Set only by the Demo branches; for every other generation it stays null.
     */
    private String rawData;

    /**
     * These start as empty lists, but run() replaces them with references to the command objects'
     * own lists, so a getter returns the command's live list rather than a copy.
     */
    private List<Float> voltages = new ArrayList<>();
    private List<Integer> IRs = new ArrayList<>();
    private List<Float> temperature = new ArrayList<>();
    /**
     * The scalar readings start at zero, and a field that a run branch does not assign keeps its
     * previous value.
     */
    private Float SOC = 0.0F, DeltaSOC = 0.0F, MaxSOC = 0.0F, MinSOC = 0.0F, ChargeCtl = 0.0F, amp = 0.0F, speed = 0.0F;
    private int rpm = 0;
    /**
     * Counts slow-mode cycles so that infrequent reads can be spaced out; initOBD and the
     * throttled branches set it back to 0.
     */
    private int delayCounter = 0;

    /**
     * Singleton that supplies every setting read here: mode flag, generation string, block count,
     * response delay, unit system, trim flag and the shared socket.
     */
    GlobalInstance btInstance = GlobalInstance.getInstance();

    /**
     * Setup runs here rather than on the first run(), so a failing socket or init check makes
     * construction itself throw.
     */
    public InfoCenterAllInOne() throws IOException, InterruptedException {
        if (btInstance.isOBDFast)
            updateFast();
        else
            updateSlow();
    }

    /**
     * One poll cycle; the mode test repeats the constructor's, so both must see the same isOBDFast
     * value.
     */
    public void run() throws IOException, InterruptedException {
        if (btInstance.isOBDFast)
            runFast();
        else
            runSlow();
    }

    /**
     * Sends the generation's ATSH header and creates the combined battery command for that
     * generation. For "Gen1" nothing is sent and batteryCmd stays null, though engineCmd is still
     * created after the switch. Unmatched generation strings use the "ATSH7E3" header with the
     * Gen2 block command.
     */
    public void updateFast() throws IOException, InterruptedException {
        switch (btInstance.vehicleGeneration) {
            case "Gen1":
                break;
            case "Gen2_5":
                initOBD();
                // The header check runs before the battery command is created, on the streams that
                // every later request also uses.
                obd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                batteryCmd = new AllInOneBlockCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                break;
            case "Gen3":
                initOBD();
                obd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                batteryCmd = new com.talnevan.obd.Toyota.Prius.Gen3.AllInOneBlockCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                break;
            case "Gen4_5":
                initOBD();
                obd.runInitCheck("ATSH747", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                batteryCmd = new com.talnevan.obd.Toyota.Prius.Gen4.AllInOneBlockCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                break;
            case "Gen4":
                initOBD();
                obd.runInitCheck("ATSH7D2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                batteryCmd = new com.talnevan.obd.Toyota.Prius.Gen4.AllInOneBlockCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                break;
            case "Demo":
                demoCmd = new DemoCmd(btInstance.isUnitMetric());
                // Returning here skips the engineCmd creation below, because the demo command
                // supplies speed and RPM itself.
                return;
            default:
                initOBD();
                obd.runInitCheck("ATSH7E3", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                batteryCmd = new AllInOneBlockCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                break;
        }
        // Reached by every branch except Demo, including Gen1, which leaves engineCmd set but
        // batteryCmd null.
        engineCmd = new EngineAllInOneCmd(btInstance.isUnitMetric());
    }

    /**
     * Creates one command per quantity for the generation after sending its header. Gen2_5 and the
     * default branch build the same set and differ only in header, and neither creates SOC, amp,
     * delta SOC or charge-control commands. Gen1 alone uses the "ATSH84D5F1" header and a command
     * set without block counts.
     */
    public void updateSlow() throws IOException, InterruptedException {
        switch (btInstance.vehicleGeneration) {
            case "Gen1":
                initOBD();
                obd.runInitCheck("ATSH84D5F1", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                voltageCmd = new com.talnevan.obd.Toyota.Prius.Gen1.VoltageBlockCmd();
                IRCmd = new com.talnevan.obd.Toyota.Prius.Gen1.IRBlockCmd();
                SOCCmd = new com.talnevan.obd.Toyota.Prius.Gen1.SOCBlockCmd();
                DeltaSOCCmd = new DeltaSOCBlockCmd();
                temperatureCmd = new com.talnevan.obd.Toyota.Prius.Gen1.TemperatureBlockCmd(btInstance.isUnitMetric());
                ampCmd = new com.talnevan.obd.Toyota.Prius.Gen1.AmpBlockCmd();
                chgCtrlCmd = new com.talnevan.obd.Toyota.Prius.Gen1.ChargeCtrlCmd();
                speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                RPMCmd = new RPMBlockCmd();

                break;
            case "Gen2_5":
                initOBD();
                obd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltageCmd = new VoltageBlockCmd(btInstance.numOfBlocks);
                temperatureCmd = new TemperatureBlockCmd(btInstance.isUnitMetric(), btInstance.numOfBlocks);
                IRCmd = new IRBlockCmd(btInstance.numOfBlocks);
                speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                RPMCmd = new RPMBlockCmd();
                break;
            case "Gen3":
                initOBD();
                obd.runInitCheck("ATSH7E2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltageCmd = new com.talnevan.obd.Toyota.Prius.Gen3.VoltageBlockCmd(btInstance.numOfBlocks);
                temperatureCmd = new com.talnevan.obd.Toyota.Prius.Gen3.TemperatureBlockCmd(btInstance.isUnitMetric());
                IRCmd = new com.talnevan.obd.Toyota.Prius.Gen3.IRBlockCmd(btInstance.numOfBlocks);
                SOCCmd = new SOCBlockCmd();
                ampCmd = new AmpBlockCmd();
                speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                RPMCmd = new RPMBlockCmd();
                break;
            case "Gen4_5":
                initOBD();
                obd.runInitCheck("ATSH747", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltageCmd = new VoltageLithiumBlockCmd(btInstance.numOfBlocks);
                temperatureCmd = new TemperatureBattCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                IRCmd = new IRLithiumBlockCmd(btInstance.numOfBlocks);
                SOCCmd = new com.talnevan.obd.Toyota.Prius.Gen4.SOCBlockCmd();
                DeltaSOCCmd = new DeltaSOCCmd();
                ampCmd = new AmpHigherTrimBlockCmd();
                chgCtrlCmd = new ChargeCtrlCmd();
                speedCmd = new com.talnevan.obd.Toyota.Prius.Gen4.SpeedBlockCmd(btInstance.isUnitMetric());
                RPMCmd = new com.talnevan.obd.Toyota.Prius.Gen4.RPMBlockCmd();
                break;
            case "Gen4":
                initOBD();
                obd.runInitCheck("ATSH7D2", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltageCmd = new com.talnevan.obd.Toyota.Prius.Gen4.VoltageBlockCmd(btInstance.numOfBlocks);
                temperatureCmd = new TemperatureBattCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                IRCmd = new com.talnevan.obd.Toyota.Prius.Gen4.IRBlockCmd(btInstance.numOfBlocks);
                SOCCmd = new com.talnevan.obd.Toyota.Prius.Gen4.SOCBlockCmd();
                DeltaSOCCmd = new DeltaSOCCmd();
                // Only Gen4 chooses its amp command by trim; Gen4_5 always uses the higher-trim
                // variant.
                ampCmd = btInstance.isGen4HigherTrim ? new AmpHigherTrimBlockCmd() : new com.talnevan.obd.Toyota.Prius.Gen4.AmpBlockCmd();
                chgCtrlCmd = new ChargeCtrlCmd();
                speedCmd = new com.talnevan.obd.Toyota.Prius.Gen4.SpeedBlockCmd(btInstance.isUnitMetric());
                RPMCmd = new com.talnevan.obd.Toyota.Prius.Gen4.RPMBlockCmd();
                break;
            case "Demo":
                demoCmd = new DemoCmd(btInstance.isUnitMetric());
                return;
            default:
                initOBD();
                obd.runInitCheck("ATSH7E3", GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltageCmd = new VoltageBlockCmd(btInstance.numOfBlocks);
                temperatureCmd = new TemperatureBlockCmd(btInstance.isUnitMetric(), btInstance.numOfBlocks);
                IRCmd = new IRBlockCmd(btInstance.numOfBlocks);
                speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                RPMCmd = new RPMBlockCmd();
                break;
        }
    }

    /**
     * Every non-demo setup path calls this first, so obd exists before runInitCheck. Resetting
     * delayCounter makes the throttled slow-mode reads start their count from a fresh session.
     */
    public void initOBD() throws IOException, InterruptedException {
        obd = new TalnevanBaseCmd("");
        obd.setResponseTimeDelay(btInstance.obdResponseDelay);
        delayCounter = 0;
    }

    /**
     * The Gen2_5/Gen3, Gen4/Gen4_5 and default branches run the same steps: run the battery
     * command, then the engine command, then copy their results. For "Gen1" nothing runs, so every
     * field keeps its earlier value.
     */
    public void runFast() throws IOException, InterruptedException {
        switch (btInstance.vehicleGeneration) {
            case "Gen1":
                break;
            case "Gen2_5":
            case "Gen3":
                // Both commands must finish their run before the fields are read, since the values
                // copied below come from those runs.
                batteryCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                engineCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltages = batteryCmd.voltages;
                IRs = batteryCmd.IRs;
                SOC = batteryCmd.getSOC();
                DeltaSOC = batteryCmd.getDeltaSOC();
                amp = batteryCmd.getAmp();
                ChargeCtl = batteryCmd.getChargeCtl();
                temperature = batteryCmd.temperatures;
                speed = engineCmd.getSpeed();
                rpm = engineCmd.getRPM();
                break;
            case "Gen4":
            case "Gen4_5":
                batteryCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                engineCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltages = batteryCmd.voltages;
                IRs = batteryCmd.IRs;
                SOC = batteryCmd.getSOC();
                DeltaSOC = batteryCmd.getDeltaSOC();
                amp = batteryCmd.getAmp();
                ChargeCtl = batteryCmd.getChargeCtl();
                temperature = batteryCmd.temperatures;
                speed = engineCmd.getSpeed();
                rpm = engineCmd.getRPM();
                break;
            case "Demo":
                demoCmd.run();
                speed = demoCmd.getSpeed();
                rpm = demoCmd.getRPM();
                voltages = demoCmd.getVoltageList();
                IRs = demoCmd.getIRList();
                temperature = demoCmd.getTemperatures();
                SOC = demoCmd.getSOC();
                DeltaSOC = demoCmd.getDeltaSOC();
                amp = demoCmd.getCurrent();
                ChargeCtl = demoCmd.getChargeLimit();
                rawData = demoCmd.getRawData();
                break;

            default:
                batteryCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                engineCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                voltages = batteryCmd.voltages;
                IRs = batteryCmd.IRs;
                SOC = batteryCmd.getSOC();
                DeltaSOC = batteryCmd.getDeltaSOC();
                amp = batteryCmd.getAmp();
                ChargeCtl = batteryCmd.getChargeCtl();
                temperature = batteryCmd.temperatures;
                speed = engineCmd.getSpeed();
                rpm = engineCmd.getRPM();
                break;
        }
    }

    /**
     * Gen1 sends per-block request strings and throttles IR, delta SOC and temperature reads.
     * Gen4/Gen4_5 throttles only IR and delta SOC. Gen3 and the default branch read every command
     * on every cycle. Gen2_5 has no case of its own, so it takes the default branch, which matches
     * the command set updateSlow built for it.
     */
    public void runSlow() throws IOException, InterruptedException {
        switch (btInstance.vehicleGeneration) {
            case "Gen1":
                // Voltages
                voltageCmd.voltages.clear();
                // Ten requests whose ids are formatted as four hex digits plus a trailing "1": i=0
                // gives 420 = 0x1A4, sent as "01A41", and i=9 gives 429 = 0x1AD, sent as "01AD1".
                // The list is cleared first so nothing from the previous cycle stays in it.
                // Because voltages aliases this same list, clearing it also empties any list
                // handed out earlier by getVoltages.
                for (int i = 0; i < 10; i++) {
                    String txCmd = String.format("%04X1", 420 + i);
                    voltageCmd.run(txCmd, btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                }
                voltages = voltageCmd.voltages;

                if (IRs.size() < 19) {
                    IRs.clear();
                    for (int i = 0; i < 19; i++) {
                        IRs.add(21);
                    }
                    DeltaSOC = 20.0F;
                }

                // After initOBD the counter is 0 and rises by one per Gen1 cycle, so this first
                // passes on the 12th cycle, when it reaches 11. The temperature step below then
                // resets it. If the temperature list keeps fewer than 3 entries, that step resets
                // the counter on every cycle, and this block is never reached.
                if (delayCounter > 10) {
                    IRCmd.IRs.clear();
                    for (int i = 0; i < 5; i++) {
                        // Five requests: 458 = 0x1CA is sent as "01CA1", up to 462 = 0x1CE, sent
                        // as "01CE1".
                        String txCmd = String.format("%04X1", 458 + i);
                        IRCmd.run(txCmd, btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                    }

                    IRs = IRCmd.IRs;

                    DeltaSOCCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                    DeltaSOC = DeltaSOCCmd.getDeltaSOC();
                }

                // Amp
                ampCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                amp = ampCmd.getAmp();

                // SOC
                SOCCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                SOC = SOCCmd.getSOC();

                // Temperature
                if (temperature.size() < 3 || delayCounter > 10) {
                    // This runs on the first cycle, while the list is still empty, and then
                    // whenever the counter passes 10. Its reset to 0 is what restarts the 11-cycle
                    // spacing shared with the IR read above.
                    temperatureCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                    temperature = temperatureCmd.temperatures;
                    delayCounter = 0;
                }

                // CT
                ChargeCtl = 30.5F;

                // Speed
                speed = 0.0F;

                // RPM
                rpm = 0;

                // The increment comes after the throttle checks, so a cycle that resets the
                // counter leaves it at 1. Gen1 reports charge control as the fixed 30.5 and speed
                // and RPM as 0, and does not run speedCmd or RPMCmd.
                delayCounter++;
                break;
            // Needs no socket: every value, including rawData, comes from the demo command after
            // its run().
            case "Demo":
                demoCmd.run();
                speed = demoCmd.getSpeed();
                rpm = demoCmd.getRPM();
                voltages = demoCmd.getVoltageList();
                IRs = demoCmd.getIRList();
                temperature = demoCmd.getTemperatures();
                SOC = demoCmd.getSOC();
                DeltaSOC = demoCmd.getDeltaSOC();
                amp = demoCmd.getCurrent();
                ChargeCtl = demoCmd.getChargeLimit();
                rawData = demoCmd.getRawData();
                MaxSOC = 80.0F;
                MinSOC = 40.0F;
                break;
            // Gen3 creates no delta SOC or charge-control command, so both of those values are
            // read from ampCmd.
            case "Gen3":
                voltageCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                IRCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                SOCCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                ampCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                temperatureCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                speedCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                RPMCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                voltages = voltageCmd.voltages;
                IRs = IRCmd.IRs;
                SOC = SOCCmd.getSOC();
                DeltaSOC = ampCmd.getDeltaSOC();
                amp = ampCmd.getAmp();
                temperature = temperatureCmd.temperatures;
                speed = speedCmd.getSpeed();
                rpm = RPMCmd.getRPM();
                ChargeCtl = ampCmd.getChargeCtl();
                break;
            case "Gen4":
            case "Gen4_5":
                // Voltage
                voltageCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                // IRs and delta SOC are refreshed only when incomplete or every 50 cycles
                if (IRs.size() < btInstance.numOfBlocks || delayCounter > 50) {
                    // The list starts empty, so the first cycle always reads. Afterward the
                    // counter runs 1, 2 and so on, passes 50 at 51, and gets reset to 0 here. If
                    // IRCmd returns fewer than numOfBlocks values, this read repeats on every
                    // cycle.
                    IRCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                    IRs = IRCmd.IRs;

                    DeltaSOCCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                    DeltaSOC = DeltaSOCCmd.getDeltaSOC();
                    delayCounter = 0;
                }
                // Incremented after the check, so a reset cycle leaves the counter at 1, matching
                // the Gen1 spacing logic.
                delayCounter++;

                // SOC
                SOCCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                // Amp
                ampCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                // Temperature
                temperatureCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                // Charge ctrl
                chgCtrlCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                // Speed
                speedCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                // RPM
                RPMCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                // IRs and DeltaSOC are not assigned here, so they keep the values from the last
                // throttled read.
                voltages = voltageCmd.voltages;
                SOC = SOCCmd.getSOC();
                amp = ampCmd.getAmp();
                speed = speedCmd.getSpeed();
                rpm = RPMCmd.getRPM();
                ChargeCtl = chgCtrlCmd.getChargeCtl();
                temperature = temperatureCmd.temperatures;
                break;

            // The default branch creates no SOC or amp command, so SOC and amp come from
            // voltageCmd, and DeltaSOC and charge control come from temperatureCmd.
            default:
                voltageCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                IRCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                IRs = IRCmd.IRs;
                temperatureCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                speedCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());
                RPMCmd.run(btInstance.obdResponseDelay, GlobalInstance.socket.getInputStream(), GlobalInstance.socket.getOutputStream());

                voltages = voltageCmd.voltages;
                SOC = voltageCmd.getSOC();
                DeltaSOC = temperatureCmd.getDeltaSOC();
                amp = voltageCmd.getAmp();
                temperature = temperatureCmd.temperatures;
                speed = speedCmd.getSpeed();
                rpm = RPMCmd.getRPM();
                ChargeCtl = temperatureCmd.getChargeCtl();
                break;
        }
    }

    /**
     * Returns the current list reference, which the next run() may replace or, for Gen1, clear and
     * refill.
     */
    public List<Float> getVoltages() {
        return voltages;
    }

    public List<Float> getTemperature() {
        return temperature;
    }

    public List<Integer> getIRs() {
        return IRs;
    }

    /**
     * Builds a new two-element list on each call: index 0 is SOC and index 1 is DeltaSOC.
     */
    public List<Float> getSOCs() {
        List<Float> SOCs = new ArrayList<>();
        SOCs.add(SOC);
        SOCs.add(DeltaSOC);
        return SOCs;
    }

    public Float getAmp() {
        return amp;
    }

    /**
     * The stored value is passed to the project's Math.round helper with argument 2, and the
     * result is narrowed back to float; the field itself stays unrounded.
     */
    public Float getSpeed() {
        return com.talnevan.util.Math.round(speed, 2).floatValue();
    }

    public int getRPM() {
        return rpm;
    }

    public Float getChargeCtl() {
        return ChargeCtl;
    }

    /**
     * Returns null unless the generation is "Demo".
     */
    public String getRawData() {
        return rawData;
    }

}
