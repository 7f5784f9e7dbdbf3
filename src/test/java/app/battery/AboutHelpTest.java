/*
 * Robolectric tests of the information pages reached from the drawer and from settings. The DIY
 * and help pages load their addresses into the webView view and resume it after the activity is
 * stopped and restarted, and the about page shows the version. Back and the toolbar's up button
 * each return to SettingsFragment. The second test checks the browser intents fired by the two
 * start-screen buttons.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    @Before
    public void reset() throws Exception {
        // Each test starts with the connection state reset and ends with everything the Harness
        // opened closed.
        Harness.resetConnection();
    }

    @After
    public void close() throws Exception {
        Harness.closeAll();
    }

    @Test
    public void aboutShowsVersionHelpAndDiyLoadTheirPagesBackAndUpReturnToSettings() throws Exception {
        ActivityController<MainActivity> app = Harness.startApp();
        MainActivity activity = app.get();
        Harness.open(activity, R.id.menuBatteryDiy);
        assertEquals("https://www.app-vendor.example/diy.html", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // back in the app, the page runs again
        app.pause().stop().restart().start().resume();
        // The shadow records that the WebView's own onResume ran after the activity resumed.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView)).wasOnResumeCalled());
        Harness.open(activity, R.id.menuSettings);

        // The about page and the help page are each left once by back and once by up, so both ways
        // back are checked for both pages.
        SettingsTest.tap(activity, "about");
        assertEquals("Version 1.0 (1)",
                ((TextView) activity.findViewById(R.id.version)).getText().toString());
        activity.onBackPressed();
        assertTrue(Harness.current(activity) instanceof SettingsFragment);

        SettingsTest.tap(activity, "help");
        assertEquals("http://www.app-vendor.example", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        app.pause().stop().restart().start().resume();
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView)).wasOnResumeCalled());
        up(activity);
        assertTrue(Harness.current(activity) instanceof SettingsFragment);

        SettingsTest.tap(activity, "about");
        up(activity);
        assertTrue(Harness.current(activity) instanceof SettingsFragment);
        SettingsTest.tap(activity, "help");
        activity.onBackPressed();
        assertTrue(Harness.current(activity) instanceof SettingsFragment);
        // Back on the settings screen, the drawer toggle shows the drawer indicator again.
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
    }

    @Test
    public void startButtonsOpenTheirAddressesInABrowser() throws Exception {
        MainActivity activity = Harness.startApp().get();
        activity.findViewById(R.id.tutorialButton).performClick();
        // getNextStartedActivity takes the started intents one at a time, so reading right after
        // each click pairs every intent with its button.
        Intent video = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.buyingGuideButton).performClick();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/feed", video.getDataString());
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("http://app-vendor.example/obd.html", guide.getDataString());
    }

    /** Taps the toolbar's navigation button. */
    private static void up(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's children, then idles the main looper so
        // whatever the click posted runs before the caller asserts.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
