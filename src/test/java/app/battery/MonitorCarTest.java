/*
 * Drives the battery monitor screen against the adapter that Harness.connectCar returns, loaded
 * from a properties file, and checks what the charts, tiles, recorded CSV and fan requests show.
 * Each test calls start, which clears saved preferences, connects the car, starts the activity and
 * opens the monitor through openMonitor. The tests then change fields on the car and use
 * MonitorDemoTest.waitFor to wait until the next refresh shows them. Bars and tiles are read
 * through the fragment's fields, and tearDown passes the controller to MonitorDemoTest.close.
 */
package app.battery;

import static app.battery.MonitorDemoTest.shown;
import static app.battery.MonitorDemoTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import app.obd.probe.ObdConnection;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.navigation.NavigationView;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import elm327.Elm327Stub;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testsupport.Harness;

/** Jobs 2-4: the monitor on a connected car (adapter stand-in), its recording and the fan it drives. */
@RunWith(RobolectricTestRunner.class)
public class MonitorCarTest {

    /**
     * Set by start and read by tearDown; it stays null if start fails before the activity exists,
     * a case MonitorDemoTest.close checks for.
     */
    private ActivityController<MainActivity> app;
    /**
     * Tests write its car fields to change the readings, and read its requests list to see what
     * the app sent.
     */
    private Elm327Stub car;
    private BatteryMonitorFragment monitor;

    @After
    public void tearDown() throws Exception {
        MonitorDemoTest.close(app);
    }

    /** Connects the car, starts the app and opens the monitor from the drawer; waits for its first refresh. */
    static BatteryMonitorFragment openMonitor(ActivityController<MainActivity> app) throws Exception {
        // The menu item is triggered as a drawer tap would trigger it, and the main looper is then
        // idled so the fragment transaction runs before the fragment is looked up in the content
        // frame.
        MainActivity activity = app.get();
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.menuMonitor, 0);
        shadowOf(Looper.getMainLooper()).idle();
        BatteryMonitorFragment monitor = MonitorDemoTest.monitor(activity);
        // voltageDataSet stays null until the first refresh fills the charts, so this wait keeps
        // callers from reading bars too early.
        waitFor(() -> monitor.voltageDataSet != null);
        return monitor;
    }

    private void start(String carFile) throws Exception {
        // Clears the preferences that SPUtils holds by default, so settings saved by an earlier
        // test do not carry over.
        SPUtils.getInstance().clear();
        // The car is connected before the app starts, and the monitor is opened only after the
        // activity is up.
        car = Harness.connectCar(carFile);
        app = Harness.startApp();
        monitor = openMonitor(app);
    }

    /**
     * block is a zero-based index, so block 13 is the fourteenth and last bar of a 14-block pack.
     */
    private float bar(int block) {
        return monitor.voltageDataSet.getEntries().get(block).getY();
    }

    @Test
    public void gen2CarShowsOnTheChartsAndTilesAndAChangeShowsOnTheNextRefresh() throws Exception {
        start("stubs/elm327/gen2.properties");
        // Waits until the last bar reaches the car's 15.21 V; the 0.005 tolerance covers float
        // rounding in the chart entry.
        waitFor(() -> Math.abs(bar(13) - 15.21f) < 0.005f);
        for (int i = 0; i < 14; i++) {
            // Voltages are compared within 0.005, while resistances must match exactly.
            assertEquals(car.car.blockVoltages[i], bar(i), 0.005);
            assertEquals(car.car.resistances[i], monitor.irDataSet.getEntries().get(i).getY(), 0);
        }
        // Gen2 limits: 14..17.3 V green, the lowest and highest block marked; IR 30..38 yellow, 38 up red
        assertEquals(Color.parseColor("#ACFFB7"), monitor.voltageDataSet.getColor(13));
        assertEquals(Color.parseColor("#02A417"), monitor.voltageDataSet.getColor(10));
        assertEquals(Color.GREEN, monitor.voltageDataSet.getColor(0));
        assertEquals(Color.CYAN, monitor.irDataSet.getColor(2));
        assertEquals(Color.YELLOW, monitor.irDataSet.getColor(0));
        assertEquals(Color.RED, monitor.irDataSet.getColor(13));
        assertEquals(60.5, shown(monitor.voltage0View), 0.3);
        assertEquals(1.5, shown(monitor.voltage1View), 0.01);
        assertEquals(12.3, shown(monitor.socView), 0.01);
        assertEquals(monitor.getString(R.string.discharge_txt), monitor.socView.getDescriptionTextView().getText().toString());
        assertEquals(25.46, shown(monitor.currentView), 0.1);
        assertEquals(28.14, shown(monitor.chargeLimitView), 0.1);
        assertEquals(77.0, shown(monitor.temp1View), 0.1);
        assertEquals(80.6, shown(monitor.temp3View), 0.1);
        // the delta chart is paid for: nothing drawn until a purchase flag is set
        assertNull(monitor.cumulativeDeltaChart.getData());

        // Setting the purchase flag between refreshes lets the test see the delta chart go from
        // empty to filled on the next refresh.
        ObdConnection.modeSet = true;
        // Index 3 drops to 13.6 V, below the 14 V lower limit, so its bar is expected to turn
        // yellow; with SOC 85 and current 5, the label is expected to switch to charge.
        car.car.blockVoltages[3] = 13.6;
        car.car.soc = 85;
        car.car.current = 5;
        waitFor(() -> Math.abs(bar(3) - 13.6f) < 0.005f);
        assertEquals(Color.YELLOW, monitor.voltageDataSet.getColor(3));
        assertEquals(85, shown(monitor.voltage0View), 0.3);
        // At 85 the tile's value text is expected to be red.
        assertEquals(Color.RED, monitor.voltage0View.getValueTextView().getCurrentTextColor());
        assertEquals(monitor.getString(R.string.charge_txt), monitor.socView.getDescriptionTextView().getText().toString());
        // One delta entry for each of the 14 blocks.
        assertEquals(14, monitor.cumulativeDeltaChart.getData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void recordingWritesTheReadingsToTheCsvAndSharingHandsItOutThroughTheFileProvider() throws Exception {
        start("stubs/elm327/gen2.properties");
        MainActivity activity = app.get();
        // The recording goes to a fixed file name in the root of the app's external files
        // directory.
        File csv = new File(activity.getExternalFilesDir(""), "BatteryMonitorLog.csv");
        // The first click starts recording, and the wait needs the header and at least one data
        // line before the second click turns recording off.
        activity.findViewById(R.id.switch_view).performClick();
        waitFor(() -> csv.exists() && csv.length() > 0 && readLines(csv).size() > 1);
        activity.findViewById(R.id.switch_view).performClick();

        List<String> lines = readLines(csv);
        String[] header = lines.get(0).split(",");
        String[] row = lines.get(1).split(",");
        // There are 39 columns: speed at 0, Vol#1..Vol#14 at 1..14, IR#1..IR#14 at 15..28 and
        // SOC(%) at 32; the data row has as many fields as the header.
        assertEquals(39, header.length);
        assertEquals(header.length, row.length);
        assertEquals("Vehicle Speed(MPH)", header[0]);
        // A car speed of 50 is written multiplied by 0.625, so the MPH column holds 31.25.
        assertEquals(50 * 0.625, Double.parseDouble(row[0]), 0.01);
        assertEquals("Vol#1", header[1]);
        assertEquals(15.61, Double.parseDouble(row[1]), 0.005);
        assertEquals("IR#14", header[28]);
        // Resistance is written as a plain integer, so the text itself is compared.
        assertEquals("41", row[28]);
        assertEquals("SOC(%)", header[32]);
        assertEquals(60.5, Double.parseDouble(row[32]), 0.3);
        // socView showed this value as 12.3 with the discharge label, while the CSV keeps the
        // minus sign.
        assertEquals(-12.3, Double.parseDouble(row[34]), 0.01);

        // The clicks are expected to have started a share chooser wrapping an ACTION_SEND whose
        // stream is the CSV's content URI.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.talnevan.app.fileprovider/files/BatteryMonitorLog.csv", uri.toString());
        // the provider serves that file
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(csv.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Returns an empty list when reading fails, so a waitFor condition can poll a file that does
     * not exist yet without throwing.
     */
    private static List<String> readLines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (java.io.IOException e) {
            return List.of();
        }
    }

    @Test
    public void theSavedFanSetPointIsSentToTheCarOnTheRefresh() throws Exception {
        // set-point 30 against the pack's 79.1 F average: (79.1 - 32) * 1.4 - 25 = 40, 10 over: level 4
        RuntimeEnvironment.getApplication().getSharedPreferences("Dr.Prius", 0).edit().putInt("fanSpeed", 30).commit();
        start("stubs/elm327/gen2.properties");
        // -1 on the car means no fan level has arrived yet, so the wait ends at the first one.
        waitFor(() -> car.car.fanLevel != -1);
        assertEquals(4, car.car.fanLevel);
        // The request log serves as the failure message, so a mismatch shows everything that was
        // sent.
        assertTrue(car.requests.toString(), car.requests.contains("7E3:30810604"));
    }

    @Test
    public void readingsShorterThanThePackStopThePollAfterThreeRestarts() throws Exception {
        start("stubs/elm327/gen4.properties");
        // Counts the ATSH7D2 requests sent before the change, and each new reader adds one more.
        long readers = HealthTest.sent(car, "ATSH7D2");
        // taken for 15 blocks, each 14-block reading is short: each restart makes a new reader
        ObdConnection.blockCount = 15;
        waitFor(() -> HealthTest.sent(car, "ATSH7D2") == readers + 3);
        // After the third restart, 3 s of idling must add no fourth header, which shows that the
        // poll has stopped.
        HealthTest.idle(3000);
        assertEquals(readers + 3, HealthTest.sent(car, "ATSH7D2"));
    }
}
