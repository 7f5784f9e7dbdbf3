/*
 * Robolectric tests of the Health screen on an Elm327Stub car and of the gate that opens Health
 * and Test. A test connects a car from a properties file and adjusts its state, then openHealth
 * starts the app with paid access and the voice ready. drive plays the driver's part by setting
 * the car's current, while polls and until wait on the car's request log and the main looper.
 * Results are read from the row texts, the report popup, the spoken list and the saved report
 * file; until, startVoice, spoken, sent and idle are static so other screen tests reuse them.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.obd.probe.ObdConnection;
import app.voice.SessionLogger;
import com.blankj.utilcode.util.SPUtils;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import com.talnevan.widgets.ColorArcProgressBar;
import elm327.Elm327Stub;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Harness;

/** The Health screen's checks on a connected car, and the gate in front of Health and Test. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private Elm327Stub car;

    @After
    public void close() throws Exception {
        if (app != null)
            app.pause().stop().destroy();
        Harness.closeAll();
        Harness.forgetFileRoots();
    }

    /** Polls the main looper until done holds (at most 10 s). */
    static void until(BooleanSupplier done) throws Exception {
        // Each round sleeps 50 ms of real time for the car's replies, then runs what the main
        // looper holds; after 200 rounds the final assert fails if done is still false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }



    /** The engine of the app's one text-to-speech helper reports it is ready. */
    static void startVoice(MainActivity activity) {
        // Calls the helper's onInit with SUCCESS, as the engine would on start.
        SessionLogger.getInstance(activity).onInit(TextToSpeech.SUCCESS);
    }

    /** What that engine has been asked to say so far. */
    static List<String> spoken(MainActivity activity) throws Exception {
        SessionLogger voice = SessionLogger.getInstance(activity);
        // The engine sits in the private textToSpeech field, read by reflection so its shadow's
        // spoken list can be returned.
        Field engine = SessionLogger.class.getDeclaredField("textToSpeech");
        engine.setAccessible(true);
        return shadowOf((TextToSpeech) engine.get(voice)).getSpokenTextList();
    }

    /** Paid access on the connected car; opens Health from the drawer. */
    private void openHealth() throws Exception {
        Harness.forgetFileRoots();
        ObdConnection.modeSet = true;
        app = Harness.startApp();
        activity = app.get();
        startVoice(activity);
        Harness.open(activity, R.id.menuHealth);
        assertTrue(Harness.current(activity) instanceof BatteryHealthFragment);
    }

    /** Block-voltage reads the car has answered. */
    private int reads() {
        synchronized (car.requests) {
            // Each answered request containing 21CE is one block-voltage read; the lock keeps the
            // list from changing during the count.
            return (int) car.requests.stream().filter(r -> r.contains("21CE")).count();
        }
    }

    private PopupWindow popup() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    /** Lets the screen read the car and check the reading n more times, or until its result shows. */
    private void polls(int n) throws Exception {
        int start = reads();
        // A shown popup also ends the wait, so a result reached sooner does not time out.
        until(() -> reads() > start + n || popup() != null);
    }

    private String row(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The driver follows the prompt: accelerates firmly (a strong load), then brakes (strong charging). */
    private void drive() throws Exception {
        until(() -> row(R.id.statusText).equals(activity.getString(R.string.battery_test_message_text1)));
        float arc = ((ColorArcProgressBar) activity.findViewById(R.id.arc_progress)).getCurrentValues();
        // During the prompt the arc sits strictly between 0 and 100; after drive it reads 100.
        assertTrue(arc > 0 && arc < 100);
        // 120 A stands for the firm acceleration and -80 A for the braking, each held for two
        // reads and then set back to 0.
        car.car.current = 120;
        polls(2);
        car.car.current = 0;
        // The bottom-voltage row leaves "Voltage under load" once the load step is judged, before
        // charging is applied.
        until(() -> !row(R.id.battery_bottom_vol_check_status).equals("Voltage under load"));
        car.car.current = -80;
        polls(2);
        car.car.current = 0;
        until(() -> popup() != null);
        assertEquals(100, ((ColorArcProgressBar) activity.findViewById(R.id.arc_progress)).getCurrentValues(), 0);
    }

    @Test
    public void healthyCarPassesAndItsSharedReportAppearsInPhotoHistory() throws Exception {
        SPUtils.getInstance().clear();
        car = Harness.connectCar("stubs/elm327/gen2.properties");
        // No stored codes and block 14 (index 13) at 30 make a car that passes, unlike the file's
        // stored codes and IR 41.
        car.car.batteryCodes.clear();
        car.car.resistances[13] = 30;
        openHealth();
        int before = spoken(activity).size();
        drive();

        String ok = activity.getString(R.string.battery_test_OK);
        int[] rows = {R.id.battery_dtc_status, R.id.battery_ir_check_status, R.id.battery_temp_check_status,
                R.id.battery_upper_vol_check_status, R.id.battery_bottom_vol_check_status};
        // Every checked row, for codes, internal resistance, temperature and both voltage checks,
        // starts with the OK text.
        for (int id : rows)
            assertTrue(row(id), row(id).startsWith(ok));
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        String report = ((TextView) popup.getContentView().findViewById(R.id.m_textStatisticsValues)).getText().toString();
        assertTrue(report, report.contains(activity.getString(R.string.battery_test_dtc_ok_text))
                && report.contains(activity.getString(R.string.battery_test_bottom_voltage_ok)));
        // Exactly two phrases follow the count taken before drive: the prompt and the OK verdict.
        assertEquals(List.of(activity.getString(R.string.battery_test_message_text1),
                activity.getString(R.string.battery_test_status_ok)), spoken(activity).subList(before, spoken(activity).size()));

        popup.getContentView().findViewById(R.id.btn_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the send intent; its EXTRA_STREAM points at
        // the report file.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.talnevan.app.fileprovider", uri.getAuthority());
        // The URI's last path segment is the file's name in the app's external files directory;
        // the name starts with FullDiagnostic_ and the file is not empty.
        File shot = new File(activity.getExternalFilesDir(""), uri.getLastPathSegment());
        assertTrue(shot.getName().startsWith("FullDiagnostic_") && shot.length() > 0);

        // Back from the share sheet: the screen resumes, and the verdict is not said again.
        int reads = reads();
        app.pause().stop().restart().start().resume();
        // A new 21CE read shows the screen resumed; 200 ms more with the looper idled gives a
        // repeated verdict time to be spoken.
        until(() -> reads() > reads);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 2, spoken(activity).size());

        Harness.open(activity, R.id.menuPhotoHistory);
        ListView photos = activity.findViewById(R.id.wifiDeviceList);
        // Photo history lists the report by its file name without .jpg.
        assertEquals(shot.getName().replace(".jpg", ""), photos.getItemAtPosition(0));
    }

    @Test
    public void carWithStoredCodesAndAWeakBlockFails() throws Exception {
        SPUtils.getInstance().clear();
        car = Harness.connectCar("stubs/elm327/gen2.properties"); // stored P0A80, P3000; block 14 IR 41
        // Block 14's voltage is set to 14.2, which the bottom-voltage row then reports as #14, as
        // the IR row does.
        car.car.blockVoltages[13] = 14.2;
        openHealth();
        int before = spoken(activity).size();
        drive();

        assertTrue(row(R.id.battery_dtc_status).endsWith("P0A80, P3000"));
        assertTrue(row(R.id.battery_ir_check_status).endsWith("#14"));
        assertTrue(row(R.id.battery_bottom_vol_check_status).endsWith("#14"));
        List<String> said = spoken(activity);
        assertEquals(activity.getString(R.string.battery_test_status_failed), said.get(said.size() - 1));
        assertEquals(before + 2, said.size());
        PopupWindow popup = popup();
        String report = ((TextView) popup.getContentView().findViewById(R.id.m_textStatisticsValues)).getText().toString();
        assertTrue(report, report.contains("P0A80, P3000"));

        // Close without sharing still keeps the report.
        popup.getContentView().findViewById(R.id.btn_close).performClick();
        assertFalse(popup.isShowing());
        String[] shots = activity.getExternalFilesDir("").list((dir, name) -> name.startsWith("FullDiagnostic_"));
        assertEquals(1, shots.length);
    }

    @Test
    public void gateRefusesGen1EvenWhenPaidAndLetsDemoIn() throws Exception {
        Harness.resetConnection();
        // Gen1 with CAN flowing makes both menus raise the not-supported alert and leaves neither
        // screen open.
        ObdConnection.protocol = "Gen1";
        ObdConnection.canFlowing = true;
        app = Harness.startApp();
        activity = app.get();
        for (int menu : new int[]{R.id.menuHealth, R.id.menuTest}) {
            Harness.open(activity, menu);
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.startsWith("This feature is not supported"));
            alert.dismiss();
            assertFalse(Harness.current(activity) instanceof BatteryHealthFragment
                    || Harness.current(activity) instanceof BatteryTestFragment);
        }

        // With CAN flowing cleared and the demo button pressed, both screens open.
        ObdConnection.canFlowing = false;
        activity.findViewById(R.id.demoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Harness.open(activity, R.id.menuHealth);
        assertTrue(Harness.current(activity) instanceof BatteryHealthFragment);
        Harness.open(activity, R.id.menuTest);
        assertTrue(Harness.current(activity) instanceof BatteryTestFragment);
    }

    /** Requests of the given command the car has answered. */
    static long sent(Elm327Stub car, String command) {
        synchronized (car.requests) {
            // Requests are stored with the command after a colon, so matching the end counts that
            // command only, e.g. :1903 for the stored codes.
            return car.requests.stream().filter(r -> r.endsWith(":" + command)).count();
        }
    }

    /** Lets about the given real time pass with the main looper running. */
    static void idle(long millis) throws Exception {
        // The main looper runs after every 100 ms of real time; a duration that is not a multiple
        // of 100 rounds up, e.g. 250 runs three rounds.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void readingsShorterThanThePackEndTheRunAfterThreeRestarts() throws Exception {
        SPUtils.getInstance().clear();
        car = Harness.connectCar("stubs/elm327/gen4.properties");
        // taken for 15 blocks, each 14-block reading is short
        ObdConnection.blockCount = 15;
        openHealth();
        // the first run and three restarts each read the stored codes, then the screen stops
        until(() -> sent(car, "1903") == 4);
        // Two more seconds without a fifth 1903 show the screen has stopped rather than restarted
        // again.
        idle(2000);
        assertEquals(4, sent(car, "1903"));
    }
}
