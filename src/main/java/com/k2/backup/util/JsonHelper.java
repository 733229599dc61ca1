/*
 * Builds and reads the JSON metadata that goes with a backup. getBackupDirJSON and
 * getBackupAppJSON produce a summary for one backup run and a record for each app.
 * getRestoreAppModel and getRestoreDirModel parse such records back into restore models, adding
 * facts taken from the device and the file system. Writers and readers share key names and value
 * types, and the readers cast each value to String or JSONArray, so a key or type changed on one
 * side must also change on the other.
 */
package com.k2.backup.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;

import com.k2.backup.App;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.ObjectModels.RestoreDirModel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Only app names go under all_apps, and number_apps is the list size, so an empty list gives 0
     * and an empty array. A JSONException is only printed, and the keys already put are kept.
     */
    public static JSONObject getBackupDirJSON(ArrayList<BackupModel> MAIN_SELECTED_APPS) {

        JSONObject totalAppsObject = new JSONObject();
        JSONArray appsList = new JSONArray();

        for (BackupModel backupModel : MAIN_SELECTED_APPS) {
            appsList.put(backupModel.getAppName());
        }

        try {
            totalAppsObject.put("number_apps", MAIN_SELECTED_APPS.size());
            totalAppsObject.put("date_time", Util.getDateTime());
            // The device is the brand and device name joined by one space, the same form
            // getBackupAppJSON writes.
            totalAppsObject.put("device", Build.BRAND + " " + Build.DEVICE);
            totalAppsObject.put("all_apps", appsList);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return totalAppsObject;
    }

    /**
     * The icon is stored as Base64 text so getRestoreAppModel can rebuild it. uid and gid stay 0
     * when the package is not found.
     */
    public static JSONObject getBackupAppJSON(BackupModel CURRENT_SELECTED_APP, boolean doData, boolean doApk, boolean isSystem) {
        JSONObject perAppObject = new JSONObject();
        Drawable icon = CURRENT_SELECTED_APP.getAppIcon();
        byte[] iconBytes = Util.drawableToByte(icon);
        String encodedIcon = Base64.encodeToString(iconBytes, Base64.DEFAULT);

        int uid = 0;
        int gid = 0;

        PackageManager pm = App.getContext().getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(CURRENT_SELECTED_APP.getAppPackageName(), PackageManager.GET_META_DATA);

            uid = ai.uid;

            // gid takes only the first group id, and a null or empty array leaves it 0.
            int[] gids = pm.getPackageGids(CURRENT_SELECTED_APP.getAppPackageName());
            if (gids != null && gids.length > 0) {
                gid = gids[0];
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            perAppObject.put("app_name", CURRENT_SELECTED_APP.getAppName());
            perAppObject.put("app_package", CURRENT_SELECTED_APP.getAppPackageName());
            perAppObject.put("app_version", CURRENT_SELECTED_APP.getAppVersion());
            // uid is written as a string, and the flags below as "true" or "false" strings,
            // because getRestoreAppModel casts these values to String. Writing them as int or
            // boolean would make that cast throw.
            perAppObject.put("uid", String.valueOf(uid));
            perAppObject.put("gid", gid);
            perAppObject.put("date_time", Util.getDateTime());
            perAppObject.put("device", Build.BRAND + " " + Build.DEVICE);
            perAppObject.put("data", String.valueOf(doData));
            perAppObject.put("apk", String.valueOf(doApk));
            perAppObject.put("system", String.valueOf(isSystem));
            perAppObject.put("icon", encodedIcon);
        } catch (JSONException e) {
            e.printStackTrace();
            Util.toastCust(e.toString(), App.getContext());
        }

        return perAppObject;
    }

    /**
     * Reads backProp.json from inside path rather than parsing the json argument. If the file does
     * not parse, the returned model carries only the path.
     */
    public static RestoreAppModel getRestoreAppModel(String json, PackageManager pm, String path) {
        RestoreAppModel tempValues = new RestoreAppModel();
        tempValues.setAPP_PATH(path);

        String text = FileUtils.readTextFromFile(tempValues.getAPP_PATH() + File.separator + "backProp.json");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            // A missing key or a wrong type stops the field reads at that point. Fields already
            // set are kept, and the installed state, size and icon below are still filled in.
            try {
                String name = (String) jsonObject.get("app_name");
                tempValues.setAPP_NAME(name);

                String packageName = (String) jsonObject.get("app_package");
                tempValues.setAPP_PACKAGE(packageName);

                String version = (String) jsonObject.get("app_version");
                tempValues.setAPP_VERSION(version);

                String date = (String) jsonObject.get("date_time");
                tempValues.setDATE_TIME(date);

                String device = (String) jsonObject.get("device");
                tempValues.setDEVICE(device);

                String uid = (String) jsonObject.get("uid");
                tempValues.setUid(Integer.parseInt(uid));

                String data = (String) jsonObject.get("data");
                // Only the exact string "true" sets the flag, so "True" or any other value gives
                // false.
                if (data.equals("true")) {
                    tempValues.setData(true);
                } else {
                    tempValues.setData(false);
                }

                String apk = (String) jsonObject.get("apk");
                if (apk.equals("true")) {
                    tempValues.setApk(true);
                } else {
                    tempValues.setApk(false);
                }

                String system = (String) jsonObject.get("system");
                if (system.equals("true")) {
                    tempValues.setSystem(true);
                } else {
                    tempValues.setSystem(false);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // The installed state is checked against the device at read time, and the size is the
            // total of the backup folder on disk.
            tempValues.setInstalled(PMUtils.isAppInstalled(tempValues.getAPP_PACKAGE(), pm));
            tempValues.setSize(FileUtils.dirSize(new File(tempValues.getAPP_PATH())));

            String icon = null;
            try {
                icon = (String) jsonObject.get("icon");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When the icon key is missing, icon stays null and this 1000-byte buffer is decoded
            // in its place.
            byte[] data = new byte[1000];

            if (icon != null) {
                data = Base64.decode(icon, Base64.DEFAULT);
            }
            Drawable image = new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
            tempValues.setIcon(image);


        }

        return tempValues;
    }


    /**
     * Fills the caller's model in place and returns that same object. Its DIR_PATH must already be
     * set, since the app count and the location of backupLog.txt come from it. Bad JSON leaves the
     * model untouched.
     */
    public static RestoreDirModel getRestoreDirModel(String json, RestoreDirModel tempValues) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            try {
                String date = (String) jsonObject.get("date_time");
                tempValues.setDATE_TIME(date);

                String device = (String) jsonObject.get("device");
                tempValues.setDEVICE(device);

                tempValues.setDIR_APP_COUNT(FileUtils.getRestoreDirCount(tempValues.getDIR_PATH()));

                // hasError is decided from the text of backupLog.txt in the backup folder.
                tempValues.setHasError(Util.hasErrors(FileUtils.readTextFromFile(tempValues.getDIR_PATH()
                        + File.separator + "backupLog.txt")));

                tempValues.setBackupType(RestoreDirModel.BackupType.LOCAL);

                ArrayList<String> allApps = new ArrayList<String>();
                // Each array entry is kept through toString, so entries that are not strings
                // become their text form.
                JSONArray apps = (JSONArray) jsonObject.get("all_apps");
                for (int j = 0; j < apps.length(); j++) {
                    allApps.add(apps.get(j).toString());
                }

                tempValues.setAPP_LIST(allApps);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tempValues;
    }

}
