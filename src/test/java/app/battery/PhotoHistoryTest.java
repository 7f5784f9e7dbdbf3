/*
 * Checks the photo history screen. With no images it shows the empty placeholder. After JPEG files
 * are added and the activity comes back to the front, it lists them by name without the extension,
 * the later-modified file first, and shows a tapped one in the zoom view. save writes a small
 * bitmap of a given width so the shown image can be identified by its width, and Harness resets
 * the connection before the test and closes everything after it.
 */
package app.battery;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.talnevan.app.MainActivity;
import com.talnevan.app.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class PhotoHistoryTest {

    @Before
    public void reset() throws Exception {
        Harness.resetConnection();
    }

    @After
    public void close() throws Exception {
        Harness.closeAll();
    }

    @Test
    public void listsSavedScreenshotsNewestFirstAndShowsTheTappedOne() throws Exception {
        ActivityController<MainActivity> app = Harness.startApp();
        MainActivity activity = app.get();
        Harness.open(activity, R.id.menuPhotoHistory);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noPhotosXml).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wifiDeviceList).getVisibility());

        File dir = activity.getExternalFilesDir("");
        // Widths 3 and 5 tell the two images apart, and the modified times of 1000 and 2000 ms
        // make the second file the newer one.
        save(new File(dir, "LifeTest_2024-01-01_10-00-00.jpg"), 3, 1000);
        save(new File(dir, "FullDiagnostic_2024-02-01_10-00-00.jpg"), 5, 2000);
        // A CSV in the same folder must not be listed, which the count of 2 checks.
        new File(dir, "BatteryTestLog.csv").createNewFile();
        // back from taking them: the screen lists them
        app.pause().stop().restart().start().resume();
        ListView list = activity.findViewById(R.id.wifiDeviceList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noPhotosXml).getVisibility());
        // Reopening from the drawer rebuilds the screen, so the list view is looked up again.
        Harness.open(activity, R.id.menuPhotoHistory);
        list = activity.findViewById(R.id.wifiDeviceList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getCount());
        assertEquals("FullDiagnostic_2024-02-01_10-00-00", list.getItemAtPosition(0));
        assertEquals("LifeTest_2024-01-01_10-00-00", list.getItemAtPosition(1));

        // Position 1 is the older image, and a width of 3 confirms the zoom view shows that file
        // rather than the other.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageZoom)).getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
    }



    private static void save(File file, int width, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is 2 pixels high and compressed as JPEG at quality 90; only its width is
            // checked later.
            Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set after the stream has closed, so no later write changes the modified time.
        file.setLastModified(modified);
    }
}
