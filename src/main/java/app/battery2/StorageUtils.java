/*
 * Requests external-storage permissions and resolves the folder where history files are kept. Read
 * requests use code 11 and write requests code 12, and results reach the activity's permission
 * callback under those codes. Each method prints and swallows any throwable.
 */
package app.battery2;

import android.app.Activity;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public abstract class StorageUtils {
    /**
     * Asks every time, whether or not the permission is already granted.
     */
    public static void requestWriteStorage(Activity activity) {
        try {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void requestReadStorage(Activity activity) {
        try {
            // 0 is PackageManager.PERMISSION_GRANTED. The request is made only when the permission
            // is missing and no rationale is due, so a user who should first see an explanation is
            // not prompted here.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 11);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void checkWriteStorage(Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fully mounted storage gives the shared storage root, and so does read-only storage. Any
     * other state falls back to the app's external files directory. Both non-mounted cases ask for
     * write permission first.
     */
    public static String getHistoryDirectory(Activity activity) {
        String state = Environment.getExternalStorageState();
        File root;

        if ("mounted".equals(state)) {
            root = Environment.getExternalStorageDirectory();
        } else {
            boolean readonly = "mounted_ro".equals(state);
            requestWriteStorage(activity);
            root = readonly
                    ? Environment.getExternalStorageDirectory()
                    : activity.getApplicationContext().getExternalFilesDir(null);
        }

        // Without shared storage there is no external files directory; the app's own files
        // directory takes its place.
        if (root == null) {
            root = activity.getApplicationContext().getFilesDir();
        }
        String rootPath = root.getAbsolutePath();

        String subDir;
        if (rootPath.lastIndexOf(File.separator) == rootPath.length()) {
            subDir = rootPath + "BatteryTestHistory";
        } else {
            subDir = rootPath + File.separator + "BatteryTestHistory";
        }

        // The folder is created if missing, and the path is returned either way.
        File folder = new File(subDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return subDir;
    }

}
