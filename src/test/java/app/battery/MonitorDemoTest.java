package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import app.demo.ValueTable;
import app.obd.probe.ObdConnection;
import com.github.mikephil.charting.data.BarEntry;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import com.talnevan.widgets.BatteryTextViewGroup;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.Harness;

/** Job 1: the start screen's Demo button opens the monitor, which plays the demo rows. */
@RunWith(RobolectricTestRunner.class)
public class MonitorDemoTest {

    private ActivityController<MainActivity> app;

    /** Idles the main looper until the condition holds (at most 10 s); the poll runs on its own thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static BatteryMonitorFragment monitor(MainActivity activity) {
        return (BatteryMonitorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Row of the demo table whose block voltages the chart shows, or -1. */
    static int shownRow(BatteryMonitorFragment monitor) {
        List<BarEntry> bars = monitor.voltageDataSet.getEntries();
        for (int row = 0; row < ValueTable.values.length; row++) {
            boolean same = bars.size() == 14;
            for (int i = 0; same && i < 14; i++)
                same = bars.get(i).getY() == (float) ValueTable.values[row][1 + i];
            if (same)
                return row;
        }
        return -1;
    }

    static double shown(BatteryTextViewGroup tile) {
        return Double.parseDouble(tile.getValueTextView().getText().toString());
    }

    /** Stops the poll loop the way the drawer does, closes the app and clears the flags a test set. */
    static void close(ActivityController<MainActivity> app) throws Exception {
        if (app != null) {
            ObdConnection.connectedFlag = true;
            app.pause().stop().destroy();
        }
        Harness.resetConnection();
        Harness.closeAll();
    }

    @After
    public void tearDown() throws Exception {
        close(app);
    }

    @Test
    public void demoButtonPlaysTheRowsOnEachRefreshAndWraps() throws Exception {
        Harness.resetConnection();
        app = Harness.startApp();
        MainActivity activity = app.get();
        activity.findViewById(R.id.demoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BatteryMonitorFragment monitor = monitor(activity);
        waitFor(() -> monitor.voltageDataSet != null);

        // the first refresh shows row 1: blocks, resistances, tiles, status
        assertEquals(1, shownRow(monitor));
        double[] row = ValueTable.values[1];
        assertEquals(Math.round(row[15]), (long) monitor.irDataSet.getEntries().get(0).getY());
        assertEquals(Math.round(row[28]), (long) monitor.irDataSet.getEntries().get(13).getY());
        assertEquals(row[33], shown(monitor.voltage0View), 0.005);
        assertEquals(Math.abs(row[35]), shown(monitor.socView), 0.005);
        assertEquals(row[30], shown(monitor.temp1View), 0.05);
        ViewGroup status = activity.findViewById(R.id.ActionButton);
        assertEquals(activity.getString(R.string.obd_connected), ((TextView) status.getChildAt(0)).getText().toString());

        // the next refresh plays the next row; faster polling then reaches the wrap back to the start
        waitFor(() -> shownRow(monitor) == 2);
        monitor.pollIntervalMs = 1;
        int[] last = {2};
        // (a bar animation may briefly show the row before, so the wrap is the return to the
        // first rows after the last ones)
        waitFor(() -> {
            int shown = shownRow(monitor);
            last[0] = Math.max(shown, last[0]);
            return last[0] > 150 && shown >= 0 && shown < 3;
        });
    }
}
