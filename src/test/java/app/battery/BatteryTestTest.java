/*
 * Drives the Test screen's capacity test against a connected Elm327Stub car through whole runs.
 * The car's state of charge and current are set to walk the screen from charging to discharge and
 * back, and the screen's time marks are moved back so the elapsed minutes appear to pass. The
 * status text, certificate popup, spoken prompts and CSV log are then checked. Each test calls
 * start first, which connects the car, marks access as paid and starts the app and voice; openTest
 * must come before run, since run reads the screen it stores.
 */
package app.battery;

import static testsupport.Harness.open;
import static app.battery.HealthTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.battery2.StorageUtils;
import app.obd.probe.ObdConnection;
import com.blankj.utilcode.util.SPUtils;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import elm327.Elm327Stub;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import testsupport.Harness;

/**
 * The Test screen's long capacity test on a connected car. The screen times the discharge
 * with Calendar (the wall clock, which Robolectric's clock does not move), so the tests let the
 * minutes of the discharge pass by moving its two time marks back.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryTestTest {

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private Elm327Stub car;
    private BatteryTestFragment screen;

    @After
    public void close() throws Exception {
        // app stays null when start was never reached, so only a started activity is torn down.
        if (app != null)
            app.pause().stop().destroy();
        Harness.closeAll();
        Harness.forgetFileRoots();
    }

    /** A parked Gen2 car with a charged pack, paid access, the app started. */
    private void start() throws Exception {
        start("stubs/elm327/gen2.properties");
    }

    private void start(String carFile) throws Exception {
        // Preferences are cleared before the car connects, so nothing saved by an earlier test is
        // read on connect.
        SPUtils.getInstance().clear();
        car = Harness.connectCar(carFile);
        car.car.speed = 0;
        car.car.current = 0;
        // Adding 0.8 to every block voltage gives the charged pack; zero speed and current keep
        // the car parked and idle.
        for (int i = 0; i < car.car.blockVoltages.length; i++)
            car.car.blockVoltages[i] += 0.8;
        ObdConnection.modeSet = true;
        app = Harness.startApp();
        activity = app.get();
        HealthTest.startVoice(activity);
    }

    private void openTest() {
        open(activity, R.id.menuTest);
        screen = (BatteryTestFragment) Harness.current(activity);
    }

    private String status() {
        return ((TextView) screen.getView().findViewById(R.id.statusText)).getText().toString();
    }

    private int secondsLeft() {
        // Takes the first number followed by a space and the seconds string, e.g. 412; with no
        // match it gives 0, which also satisfies the wait in run.
        Matcher m = Pattern.compile("(\\d+) " + activity.getString(R.string.seconds)).matcher(status());
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * One test run: the pack reaches full charge, the car draws 6 A from it for the given seconds
     * at the given speed, then the drained pack (SOC 40) is charged again.
     */
    private void run(int seconds, int speed) throws Exception {
        // SOC 75 with no current brings the screen to announce charging; the 6 A draw then starts
        // the discharge.
        car.car.soc = 75;
        until(() -> status().equals(activity.getString(R.string.message_battery_will_be_charged)));
        car.car.current = 6;
        String discharging = activity.getString(R.string.message_battery_discharged_within);
        until(() -> status().startsWith(discharging));
        assertEquals(View.GONE, screen.getView().findViewById(R.id.bfsBar).getVisibility());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.bfsSpeedView).getVisibility());
        String shown = ((TextView) screen.getView().findViewById(R.id.resultText)).getText().toString();
        assertTrue(shown, shown.contains("Current: 6.00Amp"));
        car.car.speed = speed;
        // Both time marks move back by the same amount, so the screen counts the given seconds as
        // elapsed; the speed is set just before, so the car reports it while the discharge is
        // timed.
        screen.lastTime -= seconds * 1000L;
        screen.origTime -= seconds * 1000L;
        // Math.max keeps the target at 0 for runs past 15 minutes: 1500 s waits for 0 left, 480 s
        // for 420 left.
        until(() -> secondsLeft() <= Math.max(0, 900 - seconds));
        // SOC 40 and a negative current, the car charging again, end the discharge; the wait
        // returns once the status no longer says discharging.
        car.car.soc = 40;
        car.car.current = -5;
        until(() -> !status().startsWith(discharging));
    }

    private float capacity() {
        // The percentage follows the capacity label and a space, such as 83.5 in a status holding
        // the label, then 83.5%.
        Matcher m = Pattern.compile(activity.getString(R.string.health_condition_capacity) + " ([0-9.]+)%").matcher(status());
        assertTrue(status(), m.find());
        return Float.parseFloat(m.group(1));
    }

    private List<String> log() throws Exception {
        File csv = new File(StorageUtils.getHistoryDirectory(activity), "BatteryTestLog.csv");
        // A missing file counts as no lines, so a run that was never logged gives size 0.
        return csv.exists() ? Files.readAllLines(csv.toPath()) : List.of();
    }

    private PopupWindow popup() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void longTestRatesThePackShowsTheCertificateAndLogsTheRun() throws Exception {
        start();
        // Prompts spoken before the screen opened are counted first, so the check below looks only
        // at those of this run.
        int said = HealthTest.spoken(activity).size();
        openTest();
        run(900, 0);

        // 6 A for 15 minutes is 1500 mAh; ending at SOC 40: 110 * 1500 / (69.8 - 40) = 5537, over 5200 so
        // compressed to 1772 + 0.66 * 5537, over 65 = 83.5 (good).
        assertEquals(83.8, capacity(), 0.8);
        String good = activity.getString(R.string.health_condition_good);
        assertTrue(status(), status().contains(good));
        assertTrue(popup().isShowing());
        View certificate = popup().getContentView();
        // The certificate names the car by its VIN in the title and repeats the rating in the
        // body.
        assertTrue(((TextView) certificate.findViewById(R.id.titleText)).getText().toString().contains(car.car.vin));
        assertTrue(((TextView) certificate.findViewById(R.id.contentText)).getText().toString().contains(good));
        List<String> spoken = HealthTest.spoken(activity);
        assertEquals(List.of(activity.getString(R.string.speak_ensure_pronount_d_mode),
                activity.getString(R.string.speak_battery_will_be_charged),
                activity.getString(R.string.speak_battery_test)), spoken.subList(said, said + 3));
        assertTrue(spoken.get(said + 3).endsWith(good));

        List<String> log = log();
        // After one counted run the file has two lines and after two it has three, while a
        // discarded run leaves no lines.
        assertEquals(2, log.size());
        assertTrue(log.get(1), log.get(1).startsWith(car.car.vin + ",Discharge from 75.0% to 40%,"));
    }

    @Test
    public void ratingFollowsTheCapacityBandsWithWarningsAndWeakBlocks() throws Exception {
        start();
        openTest();
        run(1500, 0);
        // 2500 mAh: 110 * 2500 / 29.8 = 9228, compressed to 1772 + 0.66 * 9228, over 65 = 121.0 (new).
        assertEquals(121.2, capacity(), 0.8);
        assertTrue(status().contains(activity.getString(R.string.health_condition_new)));
        popup().getContentView().findViewById(R.id.closeButton).performClick();

        // Block index 4 is block 5 of the list; raising it to 15.0 V makes it the weak block named
        // at the end of the status.
        car.car.blockVoltages[4] = 15.0;
        openTest();
        // Speed 9 during the discharge adds the moved warning before the capacity, but the run
        // still counts; speed 40 in another test discards the run.
        run(480, 9);
        // 800 mAh: 110 * 800 / 29.8 / 65 = 45.4 (poor), after the warning that the car moved.
        assertEquals(45.8, capacity(), 0.9);
        String result = status();
        assertTrue(result, result.contains(activity.getString(R.string.error_car_moved_during_test)
                + activity.getString(R.string.health_condition_capacity)));
        assertTrue(result, result.contains(activity.getString(R.string.health_condition_poor)));
        assertTrue(result, result.endsWith(activity.getString(R.string.weak_blocks_list) + "5"));
        assertEquals(3, log().size());
    }

    @Test
    public void withoutSharedStorageTheRunIsLoggedInTheAppsOwnFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        start();
        openTest();
        run(900, 0);
        assertEquals(2, log().size());
    }

    @Test
    public void runDrivenDuringTheTestIsDiscardedAndTheNextRunCounts() throws Exception {
        start();
        openTest();
        run(900, 40);
        assertEquals(activity.getString(R.string.error_car_driving_during_test), status());
        assertNull(popup());
        assertEquals(0, log().size());

        // The driver leaves the app and comes back to the screen, and runs the test parked.
        app.pause().stop().restart().start().resume();
        // The speed is reset before the second run, since run itself only sets it after the
        // discharge has started.
        car.car.speed = 0;
        run(900, 0);
        assertTrue(status().contains(activity.getString(R.string.health_condition_good)));
        assertTrue(popup().isShowing());
        assertEquals(2, log().size());
    }

    @Test
    public void aFirstBlockOfTwoUnitsStillLetsTheHighestBlockBeFound() throws Exception {
        start("stubs/elm327/gen4.properties");
        // block 1 spans two units of the pack (twice the volts); per unit, block 6 is the highest
        ObdConnection.cellWidths[0] = 2;
        car.car.blockVoltages[0] *= 2;
        car.car.blockVoltages[5] += 0.3;
        car.car.chargeLimit = car.car.dischargeLimit = 10;
        openTest();
        run(900, 0);
        // highestVoltBlock counts from 1, so index 5 raised by 0.3 V shows as 6.
        assertEquals(6, screen.highestVoltBlock);
        // no block was taken as the lowest, so none is named as discharged
        assertFalse(status(), status().contains(activity.getString(R.string.discharged_blocks_list)));
    }
}
