/*
 * Reads battery and drive values from a vehicle through an OBD adapter, or from a demo simulator,
 * and keeps the latest results in fields that the getters return. The constructor builds one set
 * of command runners, chosen by ObdConnection.protocol and ObdConnection.autoReconnect:
 * initCombined makes one or two channels, and initSeparate makes one runner per value. Each
 * refresh runs those runners in turn on the shared input and output streams of the ObdConnection
 * singleton, then copies their results into the fields. A page counter, shared by all
 * separate-path protocols, limits the paging reads to some refreshes only.
 */
package app.ecu;

import obd.CommandRunner;
import obd.EngineCommand;
import obd.SpeedCommand;
import app.obd.command.InternalResistanceCommand;
import obd.RpmCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.obd.probe.ObdConnection;
import app.demo.DemoSimulator;
import app.obd.command.AmpBlockCommand;
import app.obd.CellResistanceCommand;
import app.obd.command.CellVoltageCommand;
import app.obd.command.ModuleResistanceCommand;
import app.obd.command.MultiValueCommand;
import app.obd.command.PairedValueCommand;
import app.obd.command.TemperatureCommand;
import battery.telemetry.BlockTemperature;
import battery.telemetry.BlockVoltages;
import battery.telemetry.BlockVoltagesWithTemps;
import app.obd.BlockVoltagesCommand;
import battery.telemetry.InternalResistance;
import battery.telemetry.v2.BlockTemperatureV2;
import battery.telemetry.v2.BlockVoltagesWithTempsV2;
import gen3.Gen3BlockVoltagesCommand;
import gen3.Gen3CurrentCommand;
import gen3.Gen3ResistanceCommand;
import gen3.Gen3CombinedCommand;
import gen3.Gen3SocCommand;
import gen3.Gen3TemperatureCommand;
import app.obd.AuxBatteryVoltageCommand;
import app.obd.BlockVoltageScaledCommand;
import app.obd.CellBalanceCommand;
import app.obd.CellTrimCommand;
import app.obd.WheelSpeedCommand;
import app.obd.BlockVoltageCommand;
import app.obd.BlockTemperatureCommand;
import app.obd.PackCurrentCommand;
import app.obd.PackResistanceCommand;
import app.obd.ResistanceLimitCommand;
import app.obd.EngineRpmCommand;
import app.battery2.NumberFormatUtils;

/**
 * Every getter returns what the last refresh or init stored; the vehicle is only contacted inside
 * refresh and the init methods.
 */
public class VehicleDataReader {

    /**
     * Built by selectAdapter; in this class it is only used to send each protocol's setup string
     * in the init methods. It is public, so other code can also reach it.
     */
    public CommandRunner adapter = null;
    /**
     * Used only by the combined path: the protocol's block reader, run first on every combined
     * refresh.
     */
    private CommandRunner primaryChannel = null;
    /**
     * An EngineCommand, run right after primaryChannel on every combined refresh; it supplies
     * speed and rpm only in the Gen2, Gen2_5, Gen3 and default branch.
     */
    private CommandRunner secondaryChannel = null;

    /**
     * Set only for the "Demo" protocol; both refresh paths step it and read all values from it.
     */
    private DemoSimulator demoSession = null;

    /**
     * Runners of the separate path. Which ones initSeparate builds depends on the protocol, and
     * each refresh branch runs only the runners its own init branch built; the rest stay null.
     */
    private CommandRunner primaryPids = null;
    private CommandRunner temperatureReader = null;
    private CommandRunner pagingPids = null;
    private CommandRunner socReader = null;
    private CommandRunner deltaSocReader = null;
    private CommandRunner currentReader = null;
    private CommandRunner powerLimitReader = null;
    private CommandRunner vehicleSpeedReader = null;

    private CommandRunner rpmReader = null;
    private CommandRunner auxVoltageReader = null;

    /**
     * Replaced by reference on refresh with a list owned by a runner or the demo session, so the
     * getters hand out that same live list, not a copy.
     */
    private List primaryValues = new ArrayList<>();
    private List pagingValues = new ArrayList<>();
    private List extraValues = new ArrayList<>();

    private String model;


    /**
     * Each starts at 0 and keeps its last value whenever a refresh branch does not set it, as with
     * speed and rpm on the combined Gen4 path.
     */
    private Float soc = 0f;
    private Float deltaSoc = 0f;
    private Float maxSpeed = 0f;
    private Float maxCoolant = 0f;
    private Float maxChargePower = 0f;
    private Float maxDischargePower = 0f;
    private Float auxVoltage = 0f;
    private Float packCurrent = 0f;
    private Float vehicleSpeed = 0f;
    private int rpmValue = 0;
    /**
     * Starts above 10 so the first separate refresh does the paging reads, and selectAdapter sets
     * it back to 11. Trace: paging sets it to 0 and the increment makes it 1; it then reaches 11
     * after ten more refreshes, so paging runs on refresh 1, 12, 23 and so on.
     */
    private int pageCounter = 11;

    /**
     * An instance field initialiser runs before the constructor body, so the init methods can
     * already use these streams and the unit setting.
     */
    ObdConnection settings = ObdConnection.getInstance();

    /**
     * refresh picks its path by the same autoReconnect flag, so the runners built here match the
     * refresh path only while the flag keeps the value it had at construction.
     */
    public VehicleDataReader() throws IOException, InterruptedException {
        if (ObdConnection.autoReconnect){
            this.initCombined();
        }else{
            this.initSeparate();
        }
    }

    public Float getPackCurrent() {
        return packCurrent;
    }

    public Float getAuxVoltage() {
        return auxVoltage;
    }

    public Float getMaxChargePower() {
        return maxChargePower;
    }

    public Float getMaxDischargePower() {
        return maxDischargePower;
    }

    /**
     * The list last stored by a paging read; on the separate path it stays the same list between
     * paging refreshes.
     */
    public List getPagingValues() {
        return pagingValues;
    }

    public int getRpmValue() {
        return rpmValue;
    }

    /**
     * A new list on each call, SOC at index 0 and delta SOC at index 1. Changes to it do not reach
     * this reader.
     */
    public List getSocAndDeltaSoc() {
        List values = new ArrayList();
        values.add(soc);
        values.add(deltaSoc);
        return values;
    }

    public Float getVehicleSpeed() {
        // Rounding happens on every call through roundToScale with scale 2, then converts back to
        // float; the stored field keeps the unrounded reading.
        return NumberFormatUtils.roundToScale(vehicleSpeed, 2).floatValue();
    }

    public List getExtraValues() {
        return extraValues;
    }

    public List getPrimaryValues() {
        return primaryValues;
    }

    /**
     * Replaces the adapter with a new runner built from an empty string and the current response
     * delay. It also resets the page counter to 11, so the next separate refresh does the paging
     * reads at once.
     */
    public void selectAdapter(){
        this.adapter = new CommandRunner("");
        this.adapter.setResponseTimeDelay(ObdConnection.responseDelay);
        pageCounter = 11;
    }

    public void refresh() throws IOException, InterruptedException {
        if (ObdConnection.autoReconnect){
            this.refreshCombined();
        }else{
            this.refreshSeparate();
        }
    }

    /**
     * Runs the primary channel, then the secondary channel, both on the singleton's streams, and
     * copies their getters into the fields; the demo branch reads the simulator instead.
     */
    public void refreshCombined() throws IOException, InterruptedException {
        switch (ObdConnection.protocol) {
            case "Demo":
                // Stepped once per refresh, before any value below is taken from it.
                this.demoSession.advanceIndex();
                this.vehicleSpeed = this.demoSession.getDistance();
                this.rpmValue = this.demoSession.getErrorCode();

                this.primaryValues = this.demoSession.getSamples();
                this.pagingValues = this.demoSession.getIntegerValues();

                this.extraValues = this.demoSession.getTemperatures();

                this.soc = this.demoSession.getLevel();
                this.deltaSoc = this.demoSession.getCurrent();

                this.maxChargePower = this.demoSession.getPressure();
                this.packCurrent = this.demoSession.getVoltage();

                this.maxDischargePower = this.demoSession.getPower();
                // The demo path stores a fixed 13.17 for the auxiliary voltage rather than asking
                // the simulator.
                this.auxVoltage = 13.17f;

                this.model = this.demoSession.getStatus();
                break;
            case "Gen1":
                // No combined channel is set up for Gen1
                break;
            // These two protocols never read vehicle speed or rpm here. Those fields keep their last
            // values, which are 0 unless set earlier.
            case "Gen4_5":
            case "Gen4":
                // Both channels run before any field is copied, so if either call throws, no field
                // in this branch changes.
                this.primaryChannel.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.secondaryChannel.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());

                // These are the channel's own lists, not copies, so later channel runs can change
                // what the getters return.
                this.primaryValues = this.primaryChannel.primaryValues;
                this.pagingValues = this.primaryChannel.pagingValues;

                this.soc = this.primaryChannel.getSpeed();
                this.deltaSoc = this.primaryChannel.getCoolant();
                this.packCurrent = this.primaryChannel.getTemperature();
                this.maxChargePower = this.primaryChannel.getLoad();
                this.maxDischargePower = this.primaryChannel.getPressure();
                this.auxVoltage = this.primaryChannel.getVoltage();

                this.extraValues = this.primaryChannel.extraValues;
                break;
            case "Gen2":
            case "Gen2_5":
            case "Gen3":
            default:
                // Gen2, Gen2_5, Gen3 and any unrecognised protocol string share this branch,
                // matching the default case of initCombined.
                this.primaryChannel.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.secondaryChannel.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());

                this.primaryValues = this.primaryChannel.primaryValues;
                this.pagingValues = this.primaryChannel.pagingValues;

                this.soc = this.primaryChannel.getSpeed();
                this.deltaSoc = this.primaryChannel.getCoolant();
                this.packCurrent = this.primaryChannel.getTemperature();
                this.maxChargePower = this.primaryChannel.getLoad();
                this.maxDischargePower = this.primaryChannel.getPressure();
                this.auxVoltage = this.primaryChannel.getVoltage();

                this.extraValues = this.primaryChannel.extraValues;

                // Vehicle speed and rpm come from the second channel, which runs after the first on the
                // same streams.
                this.vehicleSpeed = this.secondaryChannel.getFuel();
                this.rpmValue = this.secondaryChannel.getRPM();
                break;
        }
    }

    /**
     * Runs the runners that initSeparate built for the current protocol. The Gen2, Gen3 and Gen4
     * branches run every execute first and copy the values afterwards, and all branches do their
     * paging reads only when pageCounter is above 10.
     */
    public void refreshSeparate() throws IOException, InterruptedException {
        switch (ObdConnection.protocol) {
            case "Demo":
                this.demoSession.advanceIndex();
                this.vehicleSpeed = this.demoSession.getDistance();
                this.rpmValue = this.demoSession.getErrorCode();

                this.primaryValues = this.demoSession.getSamples();
                this.pagingValues = this.demoSession.getIntegerValues();

                this.extraValues = this.demoSession.getTemperatures();

                this.soc = this.demoSession.getLevel();
                this.deltaSoc = this.demoSession.getCurrent();

                this.packCurrent = this.demoSession.getVoltage();
                this.maxChargePower = this.demoSession.getPressure();
                this.maxDischargePower = this.demoSession.getPower();
                this.auxVoltage = 13.17f;

                this.model = this.demoSession.getStatus();
                this.maxSpeed = 80.0f;
                this.maxCoolant = 40.0f;
                break;
            case "Gen1":
                // Gen1 values are requested one identifier at a time
                this.primaryPids.primaryValues.clear();
                // Ten requests for the numbers 420 to 429, each formatted by "%04X1": 420 is 0x1A4
                // and becomes "01A41", and 429 becomes "01AD1".
                for (int i = 0; i < 10; i++) {
                    int pid = 420 + i;
                    this.primaryPids.executeCommand(String.format("%04X1", pid), ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                }
                this.primaryValues = this.primaryPids.primaryValues;

                // Both Gen1 paging checks read the same counter, and only the second one resets
                // it. If the reset moved into this first block, the temperature block below would
                // never run.
                if (pageCounter > 10) {
                    // Cleared before the five requests for 458 to 462, which format to "01CA1"
                    // through "01CE1".
                    this.pagingPids.pagingValues.clear();
                    for (int i = 0; i < 5; i++) {
                        int pid = 458 + i;
                        this.pagingPids.executeCommand(String.format("%04X1", pid), ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                    }
                    this.pagingValues = this.pagingPids.pagingValues;
                    // Delta SOC for Gen1 comes from this reader, so it only changes on paging
                    // refreshes and keeps its last value in between.
                    this.deltaSocReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                    this.deltaSoc = this.deltaSocReader.getCoolant();
                }

                // Current and SOC are read on every Gen1 refresh, between the two paging checks.
                this.currentReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.packCurrent = this.currentReader.getTemperature();

                this.socReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.soc = this.socReader.getSpeed();

                if (pageCounter > 10) {
                    this.temperatureReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                    this.extraValues = this.temperatureReader.extraValues;
                    pageCounter = 0;
                }
                pageCounter++;

                // Gen1 reads no power limits, speed or rpm here; each refresh stores the fixed
                // limits 30.5 and 28.1 and zero for speed and rpm.
                this.maxChargePower = 30.5f;
                this.maxDischargePower = 28.1f;
                this.vehicleSpeed = 0.0f;
                this.rpmValue = 0;
                break;
            case "Gen4_5":
            case "Gen4":
                this.primaryPids.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                // The paging runner and the delta SOC reader run only when the counter is above
                // 10, which by the pageCounter trace is the first refresh and every eleventh one
                // after it.
                if (pageCounter > 10) {
                    this.pagingPids.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                    this.pagingValues = this.pagingPids.pagingValues;
                    this.deltaSocReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                    // On Gen4 the delta SOC value is only taken on paging refreshes. Between them it
                    // keeps the last value read.
                    this.deltaSoc = this.deltaSocReader.getCoolant();
                    pageCounter = 0;
                }
                pageCounter++;

                // The seven remaining runners execute one after another on the same streams, all
                // before any value is copied below.
                this.socReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.currentReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.temperatureReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.powerLimitReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.auxVoltageReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.vehicleSpeedReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.rpmReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());

                // If any execute above throws, these copies are skipped, so the fields keep the
                // previous refresh's values, except those already set in the paging block.
                this.primaryValues = this.primaryPids.primaryValues;
                this.soc = this.socReader.getSpeed();
                this.packCurrent = this.currentReader.getTemperature();

                this.vehicleSpeed = this.vehicleSpeedReader.getFuel();
                this.rpmValue = this.rpmReader.getRPM();
                this.maxChargePower = this.powerLimitReader.getLoad();

                this.maxDischargePower = this.powerLimitReader.getPressure();
                this.extraValues = this.temperatureReader.extraValues;
                this.auxVoltage = this.auxVoltageReader.getVoltage();
                break;
            case "Gen3":
                // Gen3 pages at the same rhythm as Gen4 but has no delta SOC reader, so its paging
                // block only refreshes pagingValues.
                this.primaryPids.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                if (pageCounter > 10) {
                    this.pagingPids.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                    this.pagingValues = this.pagingPids.pagingValues;
                    pageCounter = 0;
                }
                pageCounter++;

                this.socReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.currentReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.temperatureReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.vehicleSpeedReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.rpmReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());

                this.primaryValues = this.primaryPids.primaryValues;
                this.soc = this.socReader.getSpeed();
                // Unlike Gen4, Gen3 updates delta SOC on every refresh from the current reader.
                this.deltaSoc = this.currentReader.getCoolant();
                this.packCurrent = this.currentReader.getTemperature();

                this.vehicleSpeed = this.vehicleSpeedReader.getFuel();
                this.rpmValue = this.rpmReader.getRPM();
                this.maxChargePower = this.currentReader.getLoad();

                this.maxDischargePower = this.currentReader.getPressure();
                // Gen3 builds no separate aux voltage reader; this value comes from the block
                // voltage runner.
                this.auxVoltage = this.primaryPids.getVoltage();
                this.extraValues = this.temperatureReader.extraValues;
                break;
            case "Gen2":
            case "Gen2_5":
            default:
                // Gen2, Gen2_5 and any unknown protocol string share this branch, as they do in
                // initSeparate. No SOC or current reader is built for them, so SOC, current and
                // aux voltage come from primaryPids. Delta SOC, both power limits and the extra
                // values come from temperatureReader.
                this.primaryPids.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                if (pageCounter > 10) {
                    this.pagingPids.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                    this.pagingValues = this.pagingPids.pagingValues;
                    pageCounter = 0;
                }
                pageCounter++;

                this.temperatureReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());

                this.vehicleSpeedReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());
                this.rpmReader.execute(ObdConnection.responseDelay, this.settings.getInputStream(), this.settings.getOutputStream());

                this.primaryValues = this.primaryPids.primaryValues;
                this.soc = this.primaryPids.getSpeed();
                this.deltaSoc = this.temperatureReader.getCoolant();
                this.packCurrent = this.primaryPids.getTemperature();

                this.vehicleSpeed = this.vehicleSpeedReader.getFuel();
                this.rpmValue = this.rpmReader.getRPM();
                this.maxChargePower = this.temperatureReader.getLoad();

                this.maxDischargePower = this.temperatureReader.getPressure();
                this.auxVoltage = this.primaryPids.getVoltage();
                this.extraValues = this.temperatureReader.extraValues;
                break;
        }
    }

    /**
     * Builds the combined-path channels. Demo returns before the secondary channel is made, and
     * Gen1 skips the adapter and the primary channel, so Gen1 gets only the EngineCommand
     * secondary channel.
     */
    public void initCombined() throws IOException, InterruptedException {
        switch (ObdConnection.protocol) {
            case "Demo":
                // Demo mode builds only the simulator, using the unit setting, and returns with
                // the adapter and both channels left null.
                this.demoSession = new DemoSimulator(this.settings.isUnitMetric());
                return;
            case "Gen1":
                break;
            case "Gen2_5":
                // Each adapter branch creates the adapter, sends the protocol's setup string on
                // the singleton's streams, then builds the primary channel with the configured
                // block count and unit setting.
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7E2",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryChannel = new BlockVoltagesWithTempsV2(ObdConnection.blockCount, this.settings.isUnitMetric());
                break;
            case "Gen3":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7E2",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryChannel = new Gen3CombinedCommand(ObdConnection.blockCount, this.settings.isUnitMetric());
                break;
            case "Gen4":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7D2",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryChannel = new BlockVoltagesCommand(ObdConnection.blockCount, this.settings.isUnitMetric());
                break;
            case "Gen4_5":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH747",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryChannel = new BlockVoltagesCommand(ObdConnection.blockCount, this.settings.isUnitMetric());
                break;
            case "Gen2":
            default:
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7E3",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryChannel = new BlockVoltagesWithTemps(ObdConnection.blockCount, this.settings.isUnitMetric());
                break;
        }
        // Reached by every protocol except Demo, Gen1 included.
        this.secondaryChannel = new EngineCommand(this.settings.isUnitMetric());
    }

    /**
     * Builds the separate-path runners for the current protocol. Every branch returns, so nothing
     * runs after the switch, and each non-demo branch first calls selectAdapter and sends its
     * setup string.
     */
    public void initSeparate() throws IOException, InterruptedException {
        switch (ObdConnection.protocol) {
            case "Demo":
                this.demoSession = new DemoSimulator(settings.isUnitMetric());
                return;
            case "Gen1":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH84D5F1",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryPids = new PairedValueCommand();
                this.pagingPids = new MultiValueCommand();

                this.socReader = new ModuleResistanceCommand();
                this.deltaSocReader = new InternalResistanceCommand();

                this.temperatureReader = new TemperatureCommand(this.settings.isUnitMetric());
                this.currentReader = new AmpBlockCommand();
                this.powerLimitReader = new CellVoltageCommand();

                this.vehicleSpeedReader = new SpeedCommand(this.settings.isUnitMetric());
                this.rpmReader = new RpmCommand();
                return;
            case "Gen2_5":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7E2",  this.settings.getInputStream(), this.settings.getOutputStream());

                // Gen2_5 and Gen2 build the same block voltage and resistance runners; they differ
                // only in the setup string and in the temperature reader choice below.
                this.primaryPids = new BlockVoltages(ObdConnection.blockCount);
                // A block count of exactly 15 selects the V2 temperature reader. Any other value uses
                // the older one.
                this.temperatureReader = ObdConnection.blockCount == 15 ? new BlockTemperatureV2(this.settings.isUnitMetric(), ObdConnection.blockCount) : new BlockTemperature(this.settings.isUnitMetric(), ObdConnection.blockCount);
                this.pagingPids = new InternalResistance(ObdConnection.blockCount);

                this.vehicleSpeedReader = new SpeedCommand(this.settings.isUnitMetric());
                this.rpmReader = new RpmCommand();
                return;
            case "Gen3":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7E2",  this.settings.getInputStream(), this.settings.getOutputStream());
                // Gen3 adds its own SOC and current runners, which its refresh branch uses for
                // SOC, delta SOC, current and power limits.
                this.primaryPids = new Gen3BlockVoltagesCommand(ObdConnection.blockCount);
                this.temperatureReader = new Gen3TemperatureCommand(this.settings.isUnitMetric());

                this.pagingPids = new Gen3ResistanceCommand(ObdConnection.blockCount);
                this.socReader = new Gen3SocCommand();
                this.currentReader = new Gen3CurrentCommand();

                this.vehicleSpeedReader = new SpeedCommand(this.settings.isUnitMetric());
                this.rpmReader = new RpmCommand();
                return;
            case "Gen4":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7D2",  this.settings.getInputStream(), this.settings.getOutputStream());
                // Gen4 and Gen4_5 build the same runners except for the setup string, the block
                // voltage runner and the paging runner.
                this.primaryPids = new BlockVoltageCommand(ObdConnection.blockCount);
                this.temperatureReader = new BlockTemperatureCommand(ObdConnection.blockCount, this.settings.isUnitMetric());

                this.pagingPids = new CellResistanceCommand(ObdConnection.blockCount);
                this.socReader = new PackCurrentCommand();
                this.deltaSocReader = new ResistanceLimitCommand();
                this.currentReader = new PackResistanceCommand();
                // The fully qualified name selects app.obd.ModuleResistanceCommand, not the
                // imported app.obd.command.ModuleResistanceCommand that Gen1 uses.
                this.powerLimitReader = new app.obd.ModuleResistanceCommand();
                this.vehicleSpeedReader = new WheelSpeedCommand(this.settings.isUnitMetric());

                this.rpmReader = new EngineRpmCommand();
                this.auxVoltageReader = new AuxBatteryVoltageCommand();
                return;
            case "Gen4_5":
                this.selectAdapter();
                this.adapter.sendCommand("ATSH747",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryPids = new BlockVoltageScaledCommand(ObdConnection.blockCount);
                this.temperatureReader = new BlockTemperatureCommand(ObdConnection.blockCount, this.settings.isUnitMetric());

                // CellTrimCommand is chosen only when headerSet and spacesOff are both false; if
                // either one is true, CellBalanceCommand is used.
                this.pagingPids = !ObdConnection.headerSet && !ObdConnection.spacesOff ? new CellTrimCommand(ObdConnection.blockCount) : new CellBalanceCommand(ObdConnection.blockCount);
                this.socReader = new PackCurrentCommand();
                this.deltaSocReader = new ResistanceLimitCommand();
                this.currentReader = new PackResistanceCommand();
                this.powerLimitReader = new app.obd.ModuleResistanceCommand();
                this.vehicleSpeedReader = new WheelSpeedCommand(this.settings.isUnitMetric());

                this.rpmReader = new EngineRpmCommand();
                this.auxVoltageReader = new AuxBatteryVoltageCommand();
                return;
            case "Gen2":
            default:
                // Also reached by any protocol string not matched above, so unknown values are set
                // up like Gen2.
                this.selectAdapter();
                this.adapter.sendCommand("ATSH7E3",  this.settings.getInputStream(), this.settings.getOutputStream());
                this.primaryPids = new BlockVoltages(ObdConnection.blockCount);
                this.temperatureReader = new BlockTemperature(this.settings.isUnitMetric(), ObdConnection.blockCount);
                this.pagingPids = new InternalResistance(ObdConnection.blockCount);

                this.vehicleSpeedReader = new SpeedCommand(this.settings.isUnitMetric());
                this.rpmReader = new RpmCommand();
                return;
        }
    }

}
