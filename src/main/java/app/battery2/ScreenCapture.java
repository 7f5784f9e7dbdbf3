/*
 * Saves a view's rendering as a JPEG in the app's external files directory and returns a content
 * Uri for it through FileProvider. It returns null on any failure.
 */
package app.battery2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ScreenCapture {
    public static Uri saveScreenshot(Activity activity, View view, String namePrefix) {
        try {
            String rootPath = activity.getApplicationContext().getExternalFilesDir("").getAbsolutePath();
            File dir = new File(rootPath);

            // A missing directory is created; if that fails, the user sees a toast and null is
            // returned.
            boolean dirExists = dir.exists() || dir.mkdirs();

            if (dirExists) {
                Date now = new Date();
                // hh is the 12-hour clock with no AM/PM marker, so captures at 01:05:00 and
                // 13:05:00 on the same day get the same file name.
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");

                // The bitmap is created from the drawing cache before the cache is disabled and
                // destroyed.
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache(true);
                Bitmap screenshot = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                view.destroyDrawingCache();

                String finalPath = rootPath + File.separator + namePrefix + "_" + sdf.format(now) + ".jpg";

                Log.d("Files", "Screen capture file path: " + finalPath);

                File imageFile = new File(finalPath);
                FileOutputStream output = new FileOutputStream(imageFile);
                screenshot.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.flush();
                output.close();

                // The authority is the package name plus .fileprovider. If no matching provider is
                // declared, getUriForFile throws and null is returned.
                return FileProvider.getUriForFile(
                        activity.getApplicationContext(),
                        activity.getApplicationContext().getPackageName() + ".fileprovider",
                        imageFile
                );
            } else {
                ToastUtils.showLong("Error: Failed to create folder/file in your device");
                Log.e("Files", "Failed to create folder/file in device, path: " + rootPath);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return null;
    }

}
