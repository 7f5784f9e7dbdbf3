/*
 * Posts a diagnostic certificate through CertificationService, waits for a result to be saved in
 * the "Dr.Prius" preferences, and checks that the saved text keeps the afternoon hour as 15.
 */
package com.talnevan.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import com.talnevan.services.GlobalInstance;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A certificate the server did not take is kept, with its time, for a later repost. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    @Test
    public void afternoonCertificateKeepsItsHour() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar time = Calendar.getInstance();
        // Months count from zero, hence the constant; milliseconds keep their current value.
        time.set(2024, Calendar.MAY, 1, 15, 30, 0);
        CertificationService.post(GlobalInstance.getInstance(), activity, "FullDiagnostic", time.getTimeInMillis(), "-Pass");
        SharedPreferences prefs = activity.getSharedPreferences("Dr.Prius", 0);
        // Polls up to 200 × 50 ms, ten seconds, idling the main looper each time so callbacks
        // posted to it run.
        for (int i = 0; i < 200 && !prefs.contains("certResult"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The saved string is the failure message, so a mismatch shows what was stored.
        assertTrue(prefs.getString("certResult", ""), prefs.getString("certResult", "").contains("2024-05-01 15:30:00"));
    }
}
