/*
 * Checks the monitor's colour limits for a 15-block pack, the per-block spread chart, the
 * largest-distance-from-average tile and the temperature unit switch. The car tests go through
 * start, which clears saved preferences, connects the car, sets ObdConnection.modeSet before the
 * activity starts and opens the monitor with MonitorCarTest.openMonitor. It returns the Car so a
 * test can change block voltages between refreshes. The unit test runs the demo instead and moves
 * between the settings and monitor screens through the drawer. Each test waits for the values it
 * set to reach the chart before it asserts, and tearDown closes through MonitorDemoTest.close.
 */
package app.battery;

import static app.battery.MonitorCarTest.openMonitor;
import static app.battery.MonitorDemoTest.shown;
import static app.battery.MonitorDemoTest.shownRow;
import static app.battery.MonitorDemoTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import androidx.preference.SwitchPreferenceCompat;
import app.demo.ValueTable;
import app.obd.probe.ObdConnection;
import com.github.mikephil.charting.data.BarEntry;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.navigation.NavigationView;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import elm327.Car;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.Harness;

/** The rules the monitor's jobs rest on: colour limits per pack, the delta between blocks, the C/F switch. */
@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {

    private ActivityController<MainActivity> app;
    /**
     * Set by start, and by the unit test each time it reopens the monitor; bar reads from it.
     */
    private BatteryMonitorFragment monitor;

    @After
    public void tearDown() throws Exception {
        MonitorDemoTest.close(app);
    }

    private Car start(String carFile) throws Exception {
        SPUtils.getInstance().clear();
        Car car = Harness.connectCar(carFile).car;
        // Set before the app starts so the delta chart and tiles are filled from the first refresh
        // on.
        ObdConnection.modeSet = true;
        app = Harness.startApp();
        monitor = openMonitor(app);
        return car;
    }

    /**
     * block is zero-based, so index 14 is the last block of the 15-block pack.
     */
    private float bar(int block) {
        return monitor.voltageDataSet.getEntries().get(block).getY();
    }

    @Test
    public void fifteenBlockPacksAreColouredAsEightCellBlocks() throws Exception {
        start("stubs/elm327/gen2_15blocks.properties");
        // Waits until the last bar shows the car's 20.8 V before any colour is checked.
        waitFor(() -> Math.abs(bar(14) - 20.8f) < 0.005f);
        // volts x 0.75 against 13..19 V: 18.2 low, 24.0 high, 20.8 in band
        assertEquals(Color.YELLOW, monitor.voltageDataSet.getColor(0));
        assertEquals(Color.YELLOW, monitor.voltageDataSet.getColor(1));
        assertEquals(Color.GREEN, monitor.voltageDataSet.getColor(14));
        // IR 40..50.7 yellow, from 50.7 red
        assertEquals(Color.YELLOW, monitor.irDataSet.getColor(0));
        assertEquals(Color.RED, monitor.irDataSet.getColor(1));
        assertEquals(Color.CYAN, monitor.irDataSet.getColor(2));
        // module average 312.6 / 30 = 10.42 V lies within the 8-cell 9.6..12 V
        assertEquals(10.42, shown(monitor.deltaAvgView), 0.005);
        assertNotEquals(Color.RED, monitor.deltaAvgView.getValueTextView().getCurrentTextColor());
    }

    @Test
    public void theDeltaChartKeepsEachBlocksSpreadAndTheDeltaTileTheLargestDistanceFromTheAverage() throws Exception {
        Car car = start("stubs/elm327/gen4.properties");
        waitFor(() -> Math.abs(bar(13) - 15.40f) < 0.005f);
        List<BarEntry> deltas = monitor.deltaVoltageDataSet.getEntries();
        // On the first reading each block's spread is expected to be 0, since each block has been
        // seen at one voltage only.
        for (int i = 0; i < 14; i++)
            assertEquals(0f, deltas.get(i).getY(), 0);
        // 14 blocks, mean 15.7793; the lowest (15.40) lies furthest from it, 0.3793 below
        assertEquals(0.38, shown(monitor.deltaSocView), 0.005);

        // Each change is waited for on the chart, so a refresh reads 15.28 before the block goes
        // back up; 15.78 − 15.28 gives the 0.50 kept for index 5.
        car.blockVoltages[5] = 15.28;
        waitFor(() -> Math.abs(bar(5) - 15.28f) < 0.005f);
        car.blockVoltages[5] = 15.78;
        waitFor(() -> Math.abs(bar(5) - 15.78f) < 0.005f);
        // the drop of 0.50 V stays on the chart after the block recovers, marked as the largest
        assertEquals(0.50, monitor.deltaVoltageDataSet.getEntries().get(5).getY(), 0.005);
        // Index 4 never changed, so its spread is still 0 and its colour stays Color.GREEN, while
        // index 5 gets the other colour.
        assertEquals(0, monitor.deltaVoltageDataSet.getEntries().get(4).getY(), 0.005);
        assertEquals(Color.parseColor("#02A417"), monitor.deltaVoltageDataSet.getColor(5));
        assertEquals(Color.GREEN, monitor.deltaVoltageDataSet.getColor(4));
    }

    @Test
    public void inASessionTheDeltaTileIsStillTheLargestDistanceFromTheAverage() throws Exception {
        Car car = start("stubs/elm327/gen2_15blocks.properties");
        // six blocks of 8 cells, then blocks of 6 cells, the last one low
        car.blockVoltages = new double[] {20.8, 20.8, 20.8, 20.8, 20.8, 20.8, 15.6, 15.6, 15.6, 15.6, 15.6, 15.6, 15.6, 15.6, 15.2};
        // The flag is set before the wait, so the reading the wait sees is computed at the mixed
        // 8-cell and 6-cell scale.
        ObdConnection.mixedCell = true;
        waitFor(() -> Math.abs(bar(14) - 15.2f) < 0.005f);
        // mean at the 6-cell scale: (6 x 20.8 x 3/4 + 8 x 15.6 + 15.2) / 15 = 15.573; the lowest is 0.37 below
        assertEquals(0.37, shown(monitor.deltaSocView), 0.005);
    }

    @Test
    public void theUnitSwitchInSettingsTurnsTheTemperaturesToCelsiusAndBack() throws Exception {
        // Runs without a car, with the demo button feeding the monitor from ValueTable.
        Harness.resetConnection();
        app = Harness.startApp();
        MainActivity activity = app.get();
        activity.findViewById(R.id.demoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Column 30 of demo row 1 is the value temp1View shows in Fahrenheit.
        double fahrenheit = ValueTable.values[1][30];

        // Each click flips the switch, so the first pass is expected to turn Celsius on and the
        // second to turn it off again.
        for (boolean metric : new boolean[] {true, false}) {
            ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.menuSettings, 0);
            shadowOf(Looper.getMainLooper()).idle();
            SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            SwitchPreferenceCompat unit = settings.findPreference("unit");
            unit.performClick();
            assertEquals(metric, unit.isChecked());
            // After the settings screen, the test waits until demo row 1 is on the chart, the row
            // fahrenheit was taken from, before it reads the tile.
            monitor = openMonitor(app);
            waitFor(() -> shownRow(monitor) == 1);
            assertEquals(metric ? "C" : "F", monitor.temp1View.getUnitTextView().getText().toString());
            // Celsius is (F − 32) × 5 / 9, so 77 F gives 25 C, and the 0.05 tolerance allows for
            // rounding on the tile.
            assertEquals(metric ? (fahrenheit - 32) * 5 / 9 : fahrenheit, shown(monitor.temp1View), 0.05);
        }
    }
}
