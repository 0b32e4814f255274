/*
 * Two static helpers: one picks a photo directory, preferring DCIM/Camera, then the DCIM subfolder
 * with the most entries, then the public Pictures directory; the other opens this app's system
 * details settings screen in a new task.
 */
package com.km.photowindow.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

public class AppHelper {
    public static File getCameraDir() {

        // get Default photos directory (Default camera photo dir)
        File directory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        File mainDir = new File(directory, "Camera");
        if (mainDir.exists() && mainDir.isDirectory()) {
            return mainDir;
        } else {

            // listFiles returns null when DCIM is missing or unreadable, which skips the search
            // and falls back to Pictures.
            File[] fileDirs = directory.listFiles();

            File maxSizeDir = null;
            int maxSize = 0;
            if (fileDirs != null && fileDirs.length > 0) {
                for (File file : fileDirs) {
                    File[] subFiles = file.listFiles();
                    // The strict comparison keeps the first folder on a tie and never picks an
                    // empty one, since maxSize starts at 0; two folder names are skipped whatever
                    // their case.
                    if (file.isDirectory() && subFiles != null && subFiles.length > maxSize
                            && !file.getName().equalsIgnoreCase(".thumbnails") 
                            && !file.getName().equalsIgnoreCase("Facebook")) {
                        maxSize = subFiles.length;
                        maxSizeDir = file;
                    }
                }
            }
            if (maxSizeDir != null)
                return maxSizeDir;
        }

        // finally fall back to the public pictures directory
        return Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .fromParts("package", activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
