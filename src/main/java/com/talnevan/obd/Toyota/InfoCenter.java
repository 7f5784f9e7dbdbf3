/*
 * Configures an OBD adapter over a Bluetooth Bluetooth socket and polls hybrid battery and drive
 * readings for the vehicle generation named in GlobalInstance, caching the latest values for the
 * getters. The constructor calls update, which sends adapter setup commands, selects a request
 * header and builds one set of command objects for that generation. Each call to run then sends
 * those commands in a fixed order on the socket and copies their parsed results into this object's
 * fields, which the getters return. update must run before run, since run reads btInstance and
 * calls the command objects it creates; the Demo generation swaps the socket traffic for a DemoCmd
 * that supplies every value.
 */
package com.talnevan.obd.Toyota;

import android.bluetooth.BluetoothSocket;

import com.talnevan.obd.TalnevanBaseCmd;
import com.talnevan.obd.RPMBlockCmd;
import com.talnevan.obd.SpeedBlockCmd;
import com.talnevan.obd.Toyota.Prius.Demo.DemoCmd;
import com.talnevan.obd.Toyota.Prius.Gen1.DeltaSOCBlockCmd;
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

public class InfoCenter {
    /**
     * Adapter command used only for setup and header changes; it stays null in Demo mode, where no
     * adapter setup is sent.
     */
    public TalnevanBaseCmd obd = null;
    GlobalInstance btInstance;
    /**
     * One command object per reading, chosen by update for the generation; any left null is never
     * called by the matching branch of run.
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
    private DemoCmd demoCmd = null;

    /**
     * These start as empty lists so the getters return an empty list, not null, before the first
     * run; afterwards they hold whatever list the command object exposes.
     */
    private List<Float> voltages = new ArrayList<>();
    private List<Integer> IRs = new ArrayList<>();
    private List<Float> temperature = new ArrayList<>();

    /**
     * Scalar readings start at zero and keep their last value for any field a generation's branch
     * of run does not assign.
     */
    private Float SOC = 0f;
    private Float DeltaSOC = 0f;
    private Float ChargeCtl = 0f;
    private Float amp = 0f;

    private Float speed = 0f;
    private int rpm = 0;

    /**
     * Stays null until a branch of run that sets it has executed; the Gen1 branch never assigns
     * it.
     */
    private String rawData = null;

    /**
     * Any IOException or InterruptedException from the adapter setup in update escapes the
     * constructor, so no instance is returned when setup fails.
     */
    public InfoCenter(BluetoothSocket socket) throws IOException, InterruptedException {
        update(socket);
    }

    /**
     * Rebuilds the command set from the current GlobalInstance settings, so calling it again after
     * the generation, units, block count or delay change replaces every command object; Gen2 and
     * any unlisted generation fall to the default branch.
     */
    @SuppressWarnings({"WeakerAccess", "ConstantConditions"})
    public void update(BluetoothSocket socket) throws IOException, InterruptedException {

        btInstance = GlobalInstance.getInstance();

        // The constant-first comparison leaves Demo mode with no adapter commands at all, only a
        // DemoCmd built with the unit setting.
        if ("Demo".equals(btInstance.vehicleGeneration)) {
            demoCmd = new DemoCmd(btInstance.isUnitMetric());
        } else {
            obd = new TalnevanBaseCmd("");
            obd.setResponseTimeDelay(btInstance.obdResponseDelay);

            // These are the standard ELM327 commands that turn off echo, linefeeds, spaces and
            // headers so replies are compact data; they go through the socket held in
            // GlobalInstance rather than the parameter.
            obd.runNoErrorCheck("ATE0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            obd.runNoErrorCheck("ATL0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            obd.runNoErrorCheck("ATS0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());
            obd.runNoErrorCheck("ATH0", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());

            switch (btInstance.vehicleGeneration) {
                case "Gen1":
                    // Gen1 uses a three-byte header and its own package of command classes, plus a
                    // charge-control command that run sends under a second header.
                    obd.runInitCheck("ATSH84D5F1", btInstance.socket.getInputStream(), btInstance.socket.getOutputStream());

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
                    // Gen2_5 builds no SOC, amp or charge-control commands; run's default branch
                    // reads those values from the voltage and temperature commands instead.
                    obd.runInitCheck("ATSH7E2", socket.getInputStream(), socket.getOutputStream());

                    voltageCmd = new VoltageBlockCmd(btInstance.numOfBlocks);
                    temperatureCmd = new TemperatureBlockCmd(btInstance.isUnitMetric(), btInstance.numOfBlocks);
                    IRCmd = new IRBlockCmd(btInstance.numOfBlocks);
                    speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                    RPMCmd = new RPMBlockCmd();
                    break;
                case "Gen3":
                    obd.runInitCheck("ATSH7E2", socket.getInputStream(), socket.getOutputStream());

                    voltageCmd = new com.talnevan.obd.Toyota.Prius.Gen3.VoltageBlockCmd(btInstance.numOfBlocks);
                    temperatureCmd = new com.talnevan.obd.Toyota.Prius.Gen3.TemperatureBlockCmd(btInstance.isUnitMetric());
                    IRCmd = new com.talnevan.obd.Toyota.Prius.Gen3.IRBlockCmd(btInstance.numOfBlocks);
                    SOCCmd = new SOCBlockCmd();
                    ampCmd = new AmpBlockCmd();
                    speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                    RPMCmd = new RPMBlockCmd();
                    break;
                case "Gen4":
                    // Gen4 and Gen4_5 share the SOC, delta-SOC, charge-control and temperature
                    // command classes but differ in header, voltage and IR commands.
                    obd.runInitCheck("ATSH7D2", socket.getInputStream(), socket.getOutputStream());

                    voltageCmd = new com.talnevan.obd.Toyota.Prius.Gen4.VoltageBlockCmd(btInstance.numOfBlocks);
                    temperatureCmd = new TemperatureBattCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                    IRCmd = new com.talnevan.obd.Toyota.Prius.Gen4.IRBlockCmd(btInstance.numOfBlocks);
                    chgCtrlCmd = new ChargeCtrlCmd();
                    SOCCmd = new com.talnevan.obd.Toyota.Prius.Gen4.SOCBlockCmd();
                    DeltaSOCCmd = new DeltaSOCCmd();
                    // Higher-trim Gen4 cars get a different amp command; Gen4_5 always uses the
                    // higher-trim one.
                    if (btInstance.isGen4HigherTrim)
                        ampCmd = new AmpHigherTrimBlockCmd();
                    else
                        ampCmd = new com.talnevan.obd.Toyota.Prius.Gen4.AmpBlockCmd();
                    speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                    RPMCmd = new RPMBlockCmd();
                    break;
                case "Gen4_5":
                    obd.runInitCheck("ATSH747", socket.getInputStream(), socket.getOutputStream());

                    voltageCmd = new VoltageLithiumBlockCmd(btInstance.numOfBlocks);
                    temperatureCmd = new TemperatureBattCmd(btInstance.numOfBlocks, btInstance.isUnitMetric());
                    IRCmd = new IRLithiumBlockCmd(btInstance.numOfBlocks);
                    chgCtrlCmd = new ChargeCtrlCmd();
                    SOCCmd = new com.talnevan.obd.Toyota.Prius.Gen4.SOCBlockCmd();
                    DeltaSOCCmd = new DeltaSOCCmd();
                    ampCmd = new AmpHigherTrimBlockCmd();
                    speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                    RPMCmd = new RPMBlockCmd();
                    break;
                default:
                    // Reached for Gen2 and any generation string not listed above, all of which
                    // run handles in its default branch with only voltage, IR, temperature, speed
                    // and RPM commands.
                    obd.runInitCheck("ATSH7E3", socket.getInputStream(), socket.getOutputStream());
                    voltageCmd = new VoltageBlockCmd(btInstance.numOfBlocks);
                    temperatureCmd = new TemperatureBlockCmd(btInstance.isUnitMetric(), btInstance.numOfBlocks);
                    IRCmd = new IRBlockCmd(btInstance.numOfBlocks);
                    speedCmd = new SpeedBlockCmd(btInstance.isUnitMetric());
                    RPMCmd = new RPMBlockCmd();
                    break;
            }
        }
    }

    /**
     * Performs one polling cycle and overwrites the cached fields with the results; the calls
     * within each branch are sequential on one socket, so each command's reply is read before the
     * next request goes out.
     */
    @SuppressWarnings("WeakerAccess")
    public void run(BluetoothSocket socket) throws IOException, InterruptedException {
        switch (btInstance.vehicleGeneration) {
            case "Gen1":
                // Resets the Gen1 header on every cycle, because the previous cycle ended with the
                // charge-control header set below.
                obd.runInitCheck("ATSH 84 D5 F1", socket.getInputStream(), socket.getOutputStream());

                // Block reads for voltages and IRs pass a zero delay, while every other command
                // uses the configured response delay.
                long delay = 0;
                voltageCmd.voltages.clear();
                // This covers 0x1A4 to 0x1AD, ten addresses, each sent as four hex digits and the
                // reply count 1, as the commands expect, e.g. 0x1A4 becomes "01A41".
                for (int addr = 0x1A4; addr < 0x1AE; addr++) {
                    String addrStr = String.format("%04X1", addr);
                    voltageCmd.run(addrStr, delay, socket.getInputStream(), socket.getOutputStream());
                }
                // This keeps a reference to the command's own list, not a copy. The clear at the
                // start of the next Gen1 cycle also empties what getVoltages returned earlier.
                voltages = voltageCmd.voltages;

                IRCmd.IRs.clear();
                // This covers 0x1CA to 0x1CE, five addresses, in the same format.
                for (int addr = 0x1CA; addr < 0x1CF; addr++) {
                    String addrStr = String.format("%04X1", addr);
                    IRCmd.run(addrStr, delay, socket.getInputStream(), socket.getOutputStream());
                }
                // As with voltages, this is the IR command's own list, cleared at the start of
                // each Gen1 cycle.
                IRs = IRCmd.IRs;

                ampCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                amp = ampCmd.getAmp();

                SOCCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                SOC = SOCCmd.getSOC();

                DeltaSOCCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                DeltaSOC = DeltaSOCCmd.getDeltaSOC();

                temperatureCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                temperature = temperatureCmd.getTemperatures();

                // Charge control lives behind a different header, so the header is switched here;
                // the speed and RPM requests that follow are also sent under it.
                obd.runInitCheck("ATSH 84 16 F1", socket.getInputStream(), socket.getOutputStream());
                chgCtrlCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                ChargeCtl = chgCtrlCmd.getChargeCtl();

                speedCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                speed = speedCmd.getSpeed();
                RPMCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                rpm = RPMCmd.getRPM();

                break;
            case "Gen3":
                voltageCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                IRCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                SOCCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                ampCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                temperatureCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                speedCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                RPMCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());

                // Results are copied only after all seven commands have run, so a failure partway
                // through leaves the previous cycle's values in place.
                voltages = voltageCmd.voltages;
                IRs = IRCmd.IRs;
                SOC = SOCCmd.getSOC();
                // Gen3 has no separate delta-SOC or charge-control command; both values come from
                // the amp command's parse.
                DeltaSOC = ampCmd.getDeltaSOC();
                amp = ampCmd.getAmp();
                speed = speedCmd.getSpeed();
                rpm = RPMCmd.getRPM();
                ChargeCtl = ampCmd.getChargeCtl();
                temperature = temperatureCmd.temperatures;

                // Raw data shown to the user comes from the SOC command for Gen3 and Gen4, from
                // the speed command for Gen2, and from DemoCmd in Demo mode.
                rawData = SOCCmd.getCalculatedResult();
                break;
            case "Gen4_5":
            case "Gen4":
                voltageCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                IRCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                SOCCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                DeltaSOCCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());

                ampCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                temperatureCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                chgCtrlCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                speedCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                RPMCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());

                voltages = voltageCmd.voltages;
                IRs = IRCmd.IRs;
                SOC = SOCCmd.getSOC();
                DeltaSOC = DeltaSOCCmd.getDeltaSOC();
                amp = ampCmd.getAmp();
                speed = speedCmd.getSpeed();
                rpm = RPMCmd.getRPM();
                ChargeCtl = chgCtrlCmd.getChargeCtl();
                temperature = temperatureCmd.temperatures;

                rawData = SOCCmd.getCalculatedResult();
                break;
            case "Gen2":
            case "Gen2_5":
            default:
                voltageCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                IRCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                temperatureCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                speedCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());
                RPMCmd.run(btInstance.obdResponseDelay, socket.getInputStream(), socket.getOutputStream());

                voltages = voltageCmd.voltages;
                IRs = IRCmd.IRs;
                // In this branch SOC and amp come from the voltage command, while delta-SOC and
                // charge control come from the temperature command.
                SOC = voltageCmd.getSOC();
                DeltaSOC = temperatureCmd.getDeltaSOC();
                amp = voltageCmd.getAmp();
                speed = speedCmd.getSpeed();
                rpm = RPMCmd.getRPM();
                ChargeCtl = temperatureCmd.getChargeCtl();
                temperature = temperatureCmd.temperatures;

                rawData = speedCmd.getCalculatedResult();
                break;
            case "Demo":
                // Produces a fresh set of values in memory with no socket I/O; the socket
                // parameter is unused in this branch.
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
        }
    }

    /**
     * Returns the list held, not a copy, so for Gen1 the clear at the next cycle also empties a
     * list obtained earlier.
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
     * Builds a new two-element list each call: index 0 is SOC and index 1 is delta-SOC, both 0
     * before the first run.
     */
    public List<Float> getSOCs() {
        List<Float> socs = new ArrayList<>();
        socs.add(SOC);
        socs.add(DeltaSOC);
        return socs;
    }

    public Float getAmp() {
        return amp;
    }

    public Float getSpeed() {
        // Speed is rounded to two decimal places by the project's round helper on read, while the
        // stored value keeps full precision.
        return com.talnevan.util.Math.round(speed, 2).floatValue();
    }

    public int getRPM() {
        return rpm;
    }

    public Float getChargeCtl() {
        return ChargeCtl;
    }

    /**
     * May return null before a cycle that sets raw data, and never changes during Gen1 polling.
     */
    public String getRawData() {
        return rawData;
    }
}
