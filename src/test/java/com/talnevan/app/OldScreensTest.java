/*
 * Drives the screens of com.talnevan.app under Robolectric: the device list on a phone without
 * Bluetooth, and the demo battery monitor and quick test around a pause and resume. Readings
 * arrive in real time, so run drains the main looper repeatedly while the wall clock moves on,
 * rather than advancing a fake clock.
 */
package com.talnevan.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import com.talnevan.services.GlobalInstance;
import com.talnevan.widgets.BatteryTextViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import testsupport.Harness;

/** The device list, the monitor and the quick test screens of com.talnevan.app. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Test
    public void deviceListClosesOnAPhoneWithoutBluetooth() {
        // before the permission answer, so the start screen is not under it
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // showFragment puts the device list in the content frame; idling runs its start, where it
        // finds no Bluetooth.
        activity.showFragment(new DeviceListFragment());
        shadowOf(Looper.getMainLooper()).idle();
        // it says so and closes itself
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** A dialog over the screen pauses it without stopping it; the readings go on after it. */
    @Test
    public void demoMonitorAndQuickTestGoOnAfterAPauseWithoutStop() throws InterruptedException {
        // Demo generation and 14 blocks are set on the shared GlobalInstance before the start, so
        // the screens show demo values.
        GlobalInstance.vehicleGeneration = "Demo";
        GlobalInstance.numOfBlocks = 14;
        ActivityController<MainActivity> controller = Harness.startApp();
        MainActivity activity = controller.get();
        activity.showFragment(new BatteryMonitorFragment());
        run(1500);
        controller.pause().resume();
        run(500);
        TextView volts = activity.<BatteryTextViewGroup>findViewById(R.id.volView).getValueTextView();
        // A reading taken after the resume; if updates had stopped at the pause, it would still
        // match the text 3 s later.
        String seen = volts.getText().toString();
        run(3000);
        assertNotEquals(seen, volts.getText().toString());

        // The quick test goes in through the platform fragment manager, not the support manager
        // that showFragment uses.
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, new QuickTestFragment()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        run(3000);
        // Non-empty fault-code status text after 3 s shows that the quick test carried on past its
        // pause.
        assertTrue(activity.<TextView>findViewById(R.id.batteryDTCStatus).getText().length() > 0);
    }

    /**
     * Idles the main looper every 20 ms of real time for the given milliseconds, so results posted
     * by background threads get handled.
     */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
