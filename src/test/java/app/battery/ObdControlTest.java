package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import elm327.Elm327Stub;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.Harness;

/**
 * The OBD controls screen, opened from the drawer of the started app and tapped through, against
 * the adapter stand-in: what each control sends and what the screen shows of the car's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ObdControlTest {

    private Elm327Stub adapter;
    private MainActivity activity;

    private void open(String carFile, int reverseBeep) throws Exception {
        adapter = Harness.connectCar(carFile);
        adapter.car.reverseBeep = reverseBeep;
        activity = Harness.startApp().get();
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.menuOBDControls, 0);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    @After
    public void close() throws Exception {
        Harness.closeAll();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the tasks queued so far (on the one serial worker) are done. */
    private static void drain() throws InterruptedException {
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
        waitFor(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    /** Taps the view and waits for the new status text; returns it. */
    private String tapForStatus(int id) throws Exception {
        String before = status();
        activity.findViewById(id).performClick();
        waitFor(() -> !status().equals(before));
        return status();
    }

    /**
     * Taps the view and gives the OBD requests sent, once the stand-in has received last, or with
     * last null once the queued tasks are done.
     */
    private List<String> tap(int id, String last) throws Exception {
        int from = adapter.requests.size();
        activity.findViewById(id).performClick();
        if (last == null)
            drain();
        else
            waitFor(() -> adapter.requests.lastIndexOf(last) >= from);
        List<String> all = new ArrayList<>(adapter.requests);
        List<String> sent = new ArrayList<>();
        for (String request : all.subList(from, all.size()))
            if (!request.contains(":AT"))
                sent.add(request);
        return sent;
    }

    private void fanOff() throws Exception {
        activity.findViewById(R.id.fanCheck).performClick();
        AsyncTask<?, ?, ?> loop = ((ObdControlFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).fanTask;
        waitFor(() -> loop.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, loop.getStatus());
    }

    @Test
    public void gen2StoredCodesAreReadDecodedAndCleared() throws Exception {
        open("stubs/elm327/gen2.properties", 0x40);

        assertEquals("HV Battery ECU error code: P0A80, P3000", tapForStatus(R.id.batteryDtcReadButton));
        assertTrue(tapForStatus(R.id.clearHvButton).startsWith("HV error code cleared"));
        assertTrue(adapter.requests.containsAll(List.of("7E2:04", "7E3:04")));
        assertEquals("no HV Battery ECU error code found", tapForStatus(R.id.batteryDtcReadButton));

        assertEquals("Engine code: P0171", tapForStatus(R.id.engineDtcReadButton));
        assertEquals("Engine error code cleared", tapForStatus(R.id.clearEngineButton));
        assertTrue(adapter.requests.contains("7E0:04"));
        assertEquals("No engine ECU error code found", tapForStatus(R.id.engineDtcReadButton));
    }

    @Test
    public void gen2ControlsSendTheirRequests() throws Exception {
        open("stubs/elm327/gen2.properties", 0x40);

        assertEquals(List.of("7E3:30610040"), tap(R.id.tractionButton, null));
        assertEquals(List.of("7E3:30610080"), tap(R.id.maintenanceButton, null));

        // the beep switches are refused on Gen1 / Gen2: nothing is sent, the box stays off
        assertEquals(List.of(), tap(R.id.reverseBeepButton, null));
        assertEquals(List.of(), tap(R.id.seatBeltButton, null));
        assertFalse(((CheckBox) activity.findViewById(R.id.reverseBeepButton)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.seatBeltButton)).isChecked());

        // fan on at the default set-point 50 against a 26 °C pack: fan level 0
        assertEquals(List.of("7E3:21CF", "7E3:30810600"), tap(R.id.fanCheck, "7E3:30810600"));
        fanOff();
    }

    @Test
    public void gen4ControlsSendTheirRequests() throws Exception {
        open("stubs/elm327/gen4.properties", 0x00);
        CheckBox reverseBeep = activity.findViewById(R.id.reverseBeepButton);
        CheckBox seatBelt = activity.findViewById(R.id.seatBeltButton);
        // the switches show the meter's settings read at start
        assertFalse(reverseBeep.isChecked());
        assertTrue(seatBelt.isChecked());

        assertEquals(List.of("7C0:3BAC40"), tap(R.id.reverseBeepButton, null));
        assertEquals(List.of("7C0:3BA7E0", "7C0:3BA7C0"), tap(R.id.seatBeltButton, null));

        assertEquals(List.of("7D2:30610040"), tap(R.id.tractionButton, null));

        // fan on at 50, then the slider set to 20 against a 25 °C pack: fan level 0, then 6
        assertEquals(List.of("7D2:2218143", "7D2:1003", "7D2:2F2802030080"),
                tap(R.id.fanCheck, "7D2:2F2802030080"));
        ((SeekBar) activity.findViewById(R.id.fanSeekBar)).setProgress(20);
        waitFor(() -> adapter.requests.contains("7D2:2F2802030680"));
        assertTrue(adapter.requests.contains("7D2:2F2802030680"));
        assertEquals(20, activity.getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE).getInt("fanSpeed", -1));
        fanOff();
    }
}
