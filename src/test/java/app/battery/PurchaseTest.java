/*
 * Runs the app under Robolectric, opens the battery health and battery test screens from the
 * drawer, and checks two things for each purchase dialog button: that it starts the billing
 * request for its product, and that the screen behind the dialog does not open. A billing request
 * is detected through the log. billingFlowFor looks under the "Google IAB" tag for a
 * no-product-details message naming the product. Each test starts from a reset connection with the
 * protocol set to Gen2, and Harness closes everything afterwards.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import app.obd.probe.ObdConnection;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void reset() throws Exception {
        Harness.resetConnection();
        ObdConnection.protocol = "Gen2";
    }

    @After
    public void close() throws Exception {
        Harness.closeAll();
    }

    @Test
    public void dialogButtonsLaunchBillingForTheirProductAndTheUnpaidScreensStayLocked() throws Exception {
        MainActivity activity = Harness.startApp().get();
        press(activity, R.id.menuHealth, DialogInterface.BUTTON_NEGATIVE, "Personal package");
        assertTrue(billingFlowFor("bw_battery_bundle"));
        press(activity, R.id.menuHealth, DialogInterface.BUTTON_POSITIVE, "Repair shop package");
        assertTrue(billingFlowFor("bw_battery_unlimited"));
        // Neither press leaves modeSet or canFlowing set, so no package counts as owned without a
        // purchase.
        assertFalse(ObdConnection.modeSet || ObdConnection.canFlowing);
        assertFalse(Harness.current(activity) instanceof BatteryHealthFragment);

        ObdConnection.modeSet = true; // personal package owned, its three VIN licences used up
        ObdConnection.connecting = false;
        // Clears the log so that the check below only sees the request made by the UNLOCK press,
        // not the unlimited request logged earlier in this test.
        ShadowLog.clear();
        press(activity, R.id.menuTest, DialogInterface.BUTTON_POSITIVE, "UNLOCK");
        assertTrue(billingFlowFor("bw_battery_unlimited"));
        assertFalse(ObdConnection.canFlowing);
        assertFalse(Harness.current(activity) instanceof BatteryTestFragment);
    }

    /** Picks the drawer item, then taps the dialog's button, which must bear this label. */
    private static void press(MainActivity activity, int menuId, int button, String label) {
        Harness.open(activity, menuId);
        Button pressed = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button);
        assertEquals(label, pressed.getText().toString());
        pressed.performClick();
        // Runs the main looper's queued work so that the click's effects, including its log lines,
        // are in place before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when any entry under the tag is exactly the message for this sku; entries from earlier
     * presses still match until the log is cleared.
     */
    private static boolean billingFlowFor(String sku) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Google IAB"))
            if (item.msg.equals("No product details for " + sku))
                return true;
        return false;
    }
}
