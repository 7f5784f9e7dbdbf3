/*
 * Checks the app's start under Robolectric. A plain setup, with nothing granted, leaves exactly
 * one open request, for the Bluetooth scan and connect permissions, and an empty content frame.
 * Granting both and delivering the result shows the StartFragment. After the Harness start, the
 * start screen has two tabs, a visible demo button and a not-connected status, and Back opens the
 * exit confirmation dialog.
 */
package com.talnevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.battery.StartFragment;
import com.google.android.material.tabs.TabLayout;
import mehdi.sakout.fancybuttons.FancyButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Harness;

/** The start: the Bluetooth permission request, then the start screen, and Back asking before exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void asksForBluetoothAndShowsTheStartScreenOnceGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof BWApplication);
        // the storage requests that follow it are cancelled while this one is open, as on a phone
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 5 is the one passed back to onRequestPermissionsResult below.
        assertEquals(5, request.requestCode);
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, asked);
        // No second request is queued behind this one, and no screen has been shown yet.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));

        // The permissions are granted in the shadow application first, then the result is
        // delivered by hand; both results are 0, which is PackageManager.PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(5, asked, new int[]{0, 0});
        // Idling commits the fragment transaction started by the permission result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StartFragment);
    }

    @Test
    public void startScreenShowsTheTabsAndDemoAndBackAsksBeforeExit() {
        MainActivity activity = Harness.startApp().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // There are two tabs, the OBD interface first and the Wi-Fi interface second.
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.obd_interface_tab), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.wifi_interface_tab), tabs.getTabAt(1).getText());
        assertTrue(activity.findViewById(R.id.demoButton).isShown());
        FancyButton status = activity.findViewById(R.id.ActionButton);
        // The status button's first child is its text view, which reads not connected before any
        // adapter is joined.
        assertEquals(activity.getString(R.string.not_connected), ((TextView) status.getChildAt(0)).getText().toString());

        activity.onBackPressed();
        // The exit dialog is the latest dialog shown; its standard message view holds the
        // confirmation text.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(activity.getString(R.string.exit_confirmation_message),
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
    }
}
