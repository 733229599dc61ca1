package com.k2.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.k2.backup.Adapters.ExtraAdapter;
import com.k2.backup.AsyncClasses.ExtraRestore;
import com.k2.backup.DialogFragment.ExtraBackupDialog;
import com.k2.backup.DialogFragment.ExtraRestoreDialog;
import com.k2.backup.Enum.ExtraType;
import com.k2.backup.util.Constants;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.PermissionUtils;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup and Restore tabs for SMS, call logs and Wi-Fi networks. The tabs, adapters and dialogs
 * reach this screen through its statics, which act on the instance last created.
 */
public class ExtraActivity extends AppCompatActivity {

    public static SharedPreferences sp;
    /**
     * Default SMS app before an SMS restore made this app the default.
     */
    public static String defSMS;
    static ExtraActivity extraActivity;
    static int pendingPosition;
    static JSONArray smsContent;
    static String smsName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        extraActivity = this;

        if (!sp.getBoolean("dark_theme", false)) {
            setTheme(R.style.AppTheme_Light);
        } else {
            setTheme(R.style.AppTheme_Dark);
        }
        setContentView(R.layout.activity_extra);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_activity_extra));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager pager = (ViewPager) findViewById(R.id.extra_pager);
        pager.setAdapter(new ExtraAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.extra_tabs)).setupWithViewPager(pager);
    }

    /**
     * Position 0 SMS, 1 call logs, 2 Wi-Fi. SMS and call logs ask for permission 123 first and
     * continue in onRequestPermissionsResult.
     */
    public static void onExtraItemClick(int position) {
        if (position < 2 && Build.VERSION.SDK_INT >= 23
                && !PermissionUtils.checkPermissionAccess(Constants.PERMISSION_EXTRA_PACK, extraActivity)) {
            pendingPosition = position;
            PermissionUtils.requestPermission(Constants.PERMISSION_EXTRA_PACK, extraActivity);
            return;
        }
        Bundle args = new Bundle();
        args.putString("name", Util.getDateTime());
        args.putSerializable("type", position == 0 ? ExtraType.SMS : position == 1 ? ExtraType.CALLS : ExtraType.WIFI);
        ExtraBackupDialog dialog = ExtraBackupDialog.newInstance();
        dialog.setArguments(args);
        dialog.show(extraActivity.getFragmentManager(), "extra_backup");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERMISSION_EXTRA_PACK) {
            if (PermissionUtils.checkPermissionAccess(Constants.PERMISSION_EXTRA_PACK, this)) {
                onExtraItemClick(pendingPosition);
            } else {
                Util.toast(getString(R.string.extra_permission_needed), this);
            }
        }
    }

    public static void backupMessage(String name) {
        saveExtra("SMS", "sms", R.string.sms, name, readRows(Uri.parse("content://sms"),
                "id", "thread_id", "date", "body", "type", "address", "read", "seen", "status",
                "locked", "service_center", "subject", "protocol", "person"));
    }

    public static void backupCallLog(String name) {
        saveExtra("CALL_LOGS", "call_logs", R.string.call_logs, name, readRows(CallLog.Calls.CONTENT_URI,
                "number", "date", "duration", "type", "caller_name"));
    }

    /**
     * Saves the configured networks: SSID and pre-shared key without quotes, and the key
     * management as wpa_supplicant names it.
     */
    public static void backupWifiAp(String name) {
        JSONArray data = new JSONArray();
        WifiManager wifiManager = (WifiManager) extraActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration c : networks) {
                JSONObject network = new JSONObject();
                try {
                    network.put("ssid", c.SSID.replaceAll("^\"|\"$", ""));
                    network.put("key_mgmt", c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) ? "WPA-PSK"
                            : c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ? "WPA-EAP"
                            : c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ? "IEEE8021X" : "NONE");
                    if (c.preSharedKey != null) {
                        network.put("password", c.preSharedKey.replaceAll("^\"|\"$", ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.put(network);
            }
        }
        saveExtra("WIFI", "wifi_ap", R.string.wifi, name, data);
    }

    /**
     * Reads the given keys of every row at uri; "id" is the _id column and "caller_name" the
     * cached name. Null columns are left out.
     */
    private static JSONArray readRows(Uri uri, String... keys) {
        JSONArray rows = new JSONArray();
        Cursor c = extraActivity.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (String key : keys) {
                    int i = c.getColumnIndex(key.equals("id") ? "_id"
                            : key.equals("caller_name") ? CallLog.Calls.CACHED_NAME : key);
                    if (i >= 0) {
                        try {
                            row.put(key, c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                rows.put(row);
            }
            c.close();
        }
        return rows;
    }

    /**
     * Writes <backup_location>/folder/name.json in the form ExtraRestoreFragment lists, then
     * shows a summary.
     */
    private static void saveExtra(String folder, String type, int title, String name, JSONArray data) {
        String location = FileUtils.getBackupLocation() + File.separator + folder;
        JSONObject backup = new JSONObject();
        try {
            backup.put("id", "Created using Backup +");
            backup.put("type", type);
            backup.put("date_time", Util.getDateTime());
            backup.put("device", Build.BRAND + " " + Build.DEVICE);
            backup.put("size", data.length());
            backup.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new File(location).mkdirs();
        FileUtils.createLogFile(new StringBuilder(backup.toString()), name + ".json", location);
        Dialogs.extraActionComplete(extraActivity, extraActivity.getString(R.string.type) + ": "
                + extraActivity.getString(title) + "\n" + extraActivity.getString(R.string.size) + ": "
                + data.length(), extraActivity.getString(R.string.backup_complete));
    }

    public static void showRestoreDialog(ExtraType type, String name, int size, int index, String path) {
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putString("name", name);
        args.putInt("size", size);
        args.putInt("index", index);
        args.putString("path", path);
        ExtraRestoreDialog dialog = ExtraRestoreDialog.newInstance();
        dialog.setArguments(args);
        dialog.show(extraActivity.getFragmentManager(), "extra_restore");
    }

    /**
     * Only the default SMS app may write messages, so this app asks for that role (remembering
     * the current default in defSMS) and restores once it has it.
     */
    public static void changeSMSApp(JSONArray content, String name) {
        smsContent = content;
        smsName = name;
        defSMS = Telephony.Sms.getDefaultSmsPackage(extraActivity);
        if (extraActivity.getPackageName().equals(defSMS)) {
            restoreSMS();
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, extraActivity.getPackageName());
            extraActivity.startActivityForResult(intent, 124);
        }
    }

    private static void restoreSMS() {
        new ExtraRestore().startRestore(extraActivity, ExtraType.SMS, smsContent.length(), smsName,
                smsContent).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 124) {
            if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                restoreSMS();
            } else {
                Util.toast(getString(R.string.sms_default_needed), this);
            }
        }
    }

    /**
     * Asks to hand the default SMS role back to packageName, unless it is this app.
     */
    public static void restoreSMSApp(String packageName) {
        if (packageName != null && !packageName.equals(extraActivity.getPackageName())) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
            extraActivity.startActivity(intent);
        }
    }
}
