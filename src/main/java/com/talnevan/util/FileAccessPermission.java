/*
 * Asks the user for external storage read or write permission and returns a folder for battery
 * test history files. The check methods request a permission only when it is not yet granted and
 * no rationale is due, while askWritePermission requests it every time. getStoragePath uses the
 * external storage root when media is mounted or mounted read-only, and otherwise the app's
 * external files folder or internal files folder. It then appends the history folder name and
 * creates that folder.
 */
package com.talnevan.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class FileAccessPermission {
    /**
     * Request codes passed to requestPermissions; the result callback receives them back to tell
     * read and write requests apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 11;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 12;

    public static void checkReadPermission(Activity activity) {
        try {
            // Permission to Read from disk is needed
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // When a rationale should be shown, nothing is requested here and the method
                    // returns without prompting.
                    ActivityCompat.requestPermissions(activity,
                            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                            MY_PERMISSIONS_REQUEST_READ_STORAGE);
                }
            }
        } catch (Throwable t) {
            // Exceptions are printed and dropped, so callers get no sign that the request failed.
            t.printStackTrace();
        }
    }

    public static void checkWritePermission(Activity activity) {
        try {
            // Permission to Write to disk is needed
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void askWritePermission(Activity activity) {
        try {
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the full history folder path; a mounted card asks for nothing, while read-only or
     * missing media also triggers a write permission request.
     */
    public static String getStoragePath(Activity activity) {
        String sdDir = "";
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            FileAccessPermission.askWritePermission(activity);
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            FileAccessPermission.askWritePermission(activity);
            // Without a mounted storage there is no external files folder; the app's own folder
            // holds the files then.
            File externalDir = activity.getApplicationContext().getExternalFilesDir(null);
            sdDir = (externalDir != null ? externalDir : activity.getFilesDir()).getAbsolutePath();
        }

        String file_path = "";
        String file_name = "BatteryTestHistory";
        if (sdDir.lastIndexOf(File.separator) == sdDir.length()) { // sdcard/
            file_path = sdDir + file_name;
        } else { // sdcard
            // Example: a root of /storage/emulated/0 yields
            // /storage/emulated/0/BatteryTestHistory.
            file_path = sdDir + File.separator + file_name;
        }

        File directory = new File(file_path);
        // mkdirs also creates missing parent folders; the path is returned whether or not creation
        // succeeded.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return file_path;
    }
}
