/*
 * Checks that tapping three preference rows on the settings screen sets the matching ObdConnection
 * flags and writes all three to the "Dr.Prius" shared preferences, and that starting the app again
 * reads demoMode and keepAlive back from storage. The flags are static, so reset runs both before
 * and after each test to keep their values from reaching other tests.
 */
package app.battery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import app.obd.probe.ObdConnection;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    @After
    public void reset() throws Exception {
        Harness.closeAll();
        Harness.resetConnection();
        ObdConnection.unitMetric = false;
        ObdConnection.keepAlive = false;
        ObdConnection.demoMode = false;
    }

    @Test
    public void switchesAreStoredAndReadBackAtStart() throws Exception {
        MainActivity activity = Harness.startApp().get();
        Harness.open(activity, R.id.menuSettings);
        tap(activity, "unit");
        tap(activity, "autoConnect");
        tap(activity, "talnevan");
        assertTrue(ObdConnection.unitMetric);
        assertTrue(ObdConnection.demoMode);
        assertTrue(ObdConnection.keepAlive);
        SharedPreferences stored = activity.getSharedPreferences("Dr.Prius", 0);
        assertTrue(stored.getBoolean("unit", false) && stored.getBoolean("autoConnect", false)
                && stored.getBoolean("talnevan", false));

        // Clears the in-memory flags so that only the stored values can set them again during the
        // next start.
        ObdConnection.demoMode = false;
        ObdConnection.keepAlive = false;
        Harness.startApp();
        assertTrue(ObdConnection.demoMode);
        assertTrue(ObdConnection.keepAlive);
    }

    /** Taps the row of the preference with this key. */
    static void tap(MainActivity activity, String key) {
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = settings.getListView();
        // Measures and lays out the list by hand at 1000 by 2000 pixels so its rows exist as child
        // views before they are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            // Maps each child view to its adapter position, then to the preference at that
            // position; only laid-out children are searched, and every child whose key matches is
            // clicked.
            if (key.equals(settings.getPreferenceScreen().getPreference(position).getKey()))
                list.getChildAt(i).performClick();
        }
        // Runs the queued click handling so the flags and preferences are updated before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
