/*
 * Requests and checks the runtime permissions for two features, chosen by request codes from
 * Constants: write access to storage, and the SMS and call-log set. Requests are made only on
 * Android 6.0 (API 23) and later. On older versions permissions are granted at install, so
 * checkPermissionAccess reports true there.
 */
package com.k2.backup.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {

    // Request codes: 121 = storage, 123 = SMS and call log
    public static void requestPermission(int PERMISSION_TYPE, Activity activity) {

        // Below API 23 nothing is requested. The request code is also what identifies the answer
        // in the activity's permission result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (PERMISSION_TYPE) {
                case Constants.PERMISSION_STORAGE_REQUEST_CODE: {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_TYPE);
                    break;
                }

                case Constants.PERMISSION_EXTRA_PACK: {
                    // The three permissions are asked for together under the single code.
                    activity.requestPermissions(new String[]{
                                    Manifest.permission.READ_SMS,
                                    Manifest.permission.READ_CALL_LOG,
                                    Manifest.permission.WRITE_CALL_LOG},
                            PERMISSION_TYPE);
                    break;
                }
            }

        }
    }


    public static boolean checkPermissionAccess(int PERMISSION_TYPE, Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (PERMISSION_TYPE) {
                case Constants.PERMISSION_STORAGE_REQUEST_CODE: {
                    return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
                }

                case Constants.PERMISSION_EXTRA_PACK: {
                    // This is true only when all three permissions are granted, so one denial
                    // makes the pack unavailable.
                    return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                            == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG)
                                    == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                                    == PackageManager.PERMISSION_GRANTED;
                }
            }

        }
        // This line is reached on API 23 and later only for an unknown type, which gives false,
        // and on older versions, which gives true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

}
