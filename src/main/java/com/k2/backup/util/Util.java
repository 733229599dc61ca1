/*
 * Gathers UI and device helpers: toast and snackbar variants, date and size formatting,
 * drawable-to-bitmap conversion, a device id built from Build fields and ANDROID_ID, a
 * toybox/busybox check that reports to MainActivity, and hasErrors, which scans shell output for
 * failure text. Three AsyncTasks follow one pattern. startTask stores the inputs, onPreExecute may
 * show a progress dialog, doInBackground checks su through Shell.SU, and onPostExecute dismisses
 * the dialog. The two command tasks then broadcast an AsyncUtil intent with success and type.
 * restoreAppData builds its own single-quoted pm, tar, chown, chmod and restorecon commands, and
 * rootCheck stores its result in App.isRoot.
 */
package com.k2.backup.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.k2.backup.App;
import com.k2.backup.Enum.AsyncType;
import com.k2.backup.MainActivity;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.R;
import com.k2.backup.jtar.TarHelper;

import eu.chainfire.libsuperuser.Shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class Util {

    /**
     * Captured once, when the class is initialised, so App.getContext() must already return a
     * context by then. toastCust reads the window manager through it.
     */
    static Context context = App.getContext();

    public static void toast(String textToast, Context c) {
        Toast toast = Toast.makeText(c, textToast, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void toastLong(String textToast, Context c) {
        Toast toast = Toast.makeText(c, textToast, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Posts to the UI thread, so it can be called from a background thread. A null colorCode keeps
     * the default text style. Otherwise the code goes to Color.parseColor, for example "#FF0000",
     * which throws IllegalArgumentException for a string it cannot parse.
     */
    public static void snackBar(final String textToast, final Activity activity,
                                final String colorCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Snackbar snackbar = Snackbar
                        .make(activity.findViewById(android.R.id.content), textToast,
                                Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.RED);
                if (colorCode != null) {
                    View snackbarView = snackbar.getView();
                    TextView textView = (TextView) snackbarView
                            .findViewById(R.id.snackbar_text);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    textView.setTextColor(Color.parseColor(colorCode));
                }
                snackbar.show();
            }
        });
    }

    public static void toastCust1(String textToast, Context c) {
        // The leading newline and spaces plus the trailing newline give the message extra height
        // and side margin inside the toast.
        Toast mytoast = Toast
                .makeText(c, "\n  " + textToast + " \n", Toast.LENGTH_LONG);
        mytoast.setGravity(Gravity.BOTTOM, 0, 100);
        mytoast.show();
    }

    /**
     * The single shared App.toast is reused, so a new call replaces the view of the one already
     * showing.
     */
    public static void toastCust(final String textToast, final Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        //Getting the View object as defined in the custom_toast layout
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView showText = (TextView) layout.findViewById(R.id.toast_text);
        showText.setAlpha(0.9f);
        showText.setText(textToast);
        Toast toast = App.toast;
        int screenWidth = 0, screenHeight = 0, verticalOffset = 0;

        // The window manager comes from the static application context, not from c, so only the
        // layout inflation uses the caller's context.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // The bottom offset is a third of the screen width. For example, a 1080 px wide screen
        // lifts the toast 360 px.
        verticalOffset = screenWidth / 3;
        toast.setView(layout);
        // FILL_HORIZONTAL stretches the custom view across the screen, and BOTTOM anchors it to
        // the lower edge before the offset is applied.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, verticalOffset);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Uses the default locale and time zone. The pattern has no spaces or colons, so the result
     * can be placed in a file name as is.
     */
    public static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd--HH-mm-ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size. A drawable without an intrinsic size reports -1, which
     * createBitmap rejects.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static byte[] drawableToByte(Drawable drawable) {
        Bitmap bitmap = drawableToBitmap(drawable);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Divides by 1024 at each step while the value is still above 1024. B and GB keep one decimal,
     * while KB and MB are rounded to whole numbers. For example, 5,000,000 becomes 4882.8 and then
     * 4.77, giving "5 MB". Exactly 1024 stays "1024 B" because the comparison is strict.
     */
    public static String readableFileSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.#"), df = new DecimalFormat("0");
        String dirSize = decimalFormat.format(size) + " B";
        float mainSize = size;
        if (mainSize > 1024) {
            mainSize = mainSize / 1024;
            dirSize = df.format(mainSize) + " KB";

            if (mainSize > 1024) {
                mainSize = mainSize / 1024;
                dirSize = df.format(mainSize) + " MB";
                if (mainSize > 1024) {
                    mainSize = mainSize / 1024;
                    dirSize = decimalFormat.format(mainSize) + " GB";
                }
            }
        }
        return dirSize;
    }

    /**
     * Treats its input as kilobytes already, so the scale runs KB, MB, GB, TB. For example, 2048
     * gives "2 MB", while 1024 stays "1024 KB".
     */
    public static String readableFileSize(int size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.#"), df = new DecimalFormat("0");
        String dirSize = decimalFormat.format(size) + " KB";
        float mainSize = size;
        if (mainSize > 1024) {
            mainSize = mainSize / 1024;
            dirSize = df.format(mainSize) + " MB";

            if (mainSize > 1024) {
                mainSize = mainSize / 1024;
                dirSize = df.format(mainSize) + " GB";
                if (mainSize > 1024) {
                    mainSize = mainSize / 1024;
                    dirSize = decimalFormat.format(mainSize) + " TB";
                }
            }
        }
        return dirSize;
    }

    /**
     * Returns null if the app's own package cannot be found.
     */
    public static String getAppVersion(Context c) {
        String versionName = null;
        try {
            PackageInfo pInfo;
            pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getUniqueId(Context context) {
        // The prefix is "35" followed by one digit per Build field: the field's length modulo 10.
        // For example, a 7-character BOARD adds 7 and a 12-character MODEL adds 2. The thirteen
        // fields give a 15-character prefix.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
                + (Build.HOST.length() % 10) + (Build.ID.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10); // 13 block


        String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String m_szLongID = m_szDevIDShort + " " + m_szAndroidID;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
        byte p_md5Data[] = m.digest();
        String m_szUniqueID = new String();
        for (int i = 0; i < p_md5Data.length; i++) {
            // Masking with 0xFF turns the signed byte into 0–255. Values up to 15 get a leading
            // zero, so each byte becomes exactly two hex digits.
            int b = (0xFF & p_md5Data[i]);
            if (b <= 0xF)
                m_szUniqueID += "0";
            m_szUniqueID += Integer.toHexString(b); // hex string
        }
        m_szUniqueID = m_szUniqueID.toUpperCase();
        // The returned id is the digit prefix joined directly to ANDROID_ID, with no separator.
        return m_szDevIDShort + m_szAndroidID;
    }

    /**
     * Reports false to MainActivity.warningResult only when neither toybox nor busybox is found,
     * and true otherwise. The context must be a MainActivity, or the cast throws
     * ClassCastException.
     */
    public static void checkForProblems(PackageManager pm, Context context) {
        boolean super_result, toybox_result, busybox_result;
        super_result = PMUtils.isAppInstalled("eu.chainfire.supersu", pm);
        MainActivity mainActivity = (MainActivity) context;
        toybox_result = CMDProcessor.isToyBoxInstalled();
        busybox_result = CMDProcessor.isBusyBoxInstalled();
        if (!toybox_result && !busybox_result) {
            mainActivity.warningResult(false);
        } else
            mainActivity.warningResult(true);
    }

    /**
     * Plain case-sensitive substring matching. Any output containing "error" or "not found"
     * counts, so a package or path containing those words also matches, while "Error" with a
     * capital E does not.
     */
    public static boolean hasErrors(String log) {

        return log.contains("tar: no gzip/bzip2/xz magic") || log.contains("error") || log.contains("could not load") || log.contains("not found");
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and rewrites each embedded quote as a closing quote, an
        // escaped quote and a reopening quote. For example, it's becomes 'it'\''s', which the
        // shell passes as one literal word with no expansion.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static int getToolbarHeight(Context context) {
        // Reads the default action bar height dimension in pixels, truncated to an int.
        return (int) context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
    }

    /**
     * Returns true only when there is an active network and it reports connected. With no active
     * network, it returns false.
     */
    public static boolean internetAvailable(Context c) {
        ConnectivityManager conMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        else
            return false;

    }

    /**
     * A root command task that takes only an array.
     */
    public static class SuSynctask extends AsyncTask<Void, Void, Void> {

        AsyncType asyncType;
        boolean isRoot;
        private Context context = null;
        String Command = "";
        private boolean suAvailable = false;
        private List<String> suResult = null;
        private ProgressDialog dialog = null;
        String[] Commands = null;
        String message = null;

        /**
         * Must be called before execute, since onPreExecute builds the dialog from the stored
         * context.
         */
        public SuSynctask startTask(Context c, String[] Commands, AsyncType asyncType) {
            this.context = c;
            this.Commands = Commands;
            this.asyncType = asyncType;
            return this;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait ...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            suAvailable = Shell.SU.available();
            if (suAvailable) {
                // All commands run in one su session. The broadcast below still reports only
                // whether su was available, whatever suResult contains.
                suResult = Shell.SU.run(Commands);
                if (asyncType == AsyncType.RESTORE_DATA && suResult != null && hasErrors(suResult.toString())) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            Intent resultIntent = new Intent("AsyncUtil");
            resultIntent.putExtra("success", suAvailable);
            resultIntent.putExtra("type", asyncType);
            App.getContext().sendBroadcast(resultIntent);
            if (!suAvailable) {
                Dialogs.noSu(context);
            }
        }
    }

    /**
     * Reinstalls an app from its backup folder and restores its data under /data/data, setting
     * ownership to the app's uid. It falls back to unpacking and copying if the tar step reports
     * errors.
     */
    public static class restoreAppData extends AsyncTask<Void, Void, Void> {

        AsyncType asyncType;
        boolean isRoot;
        RestoreAppModel restoreAppModel;
        private Context context = null;
        String Command = "";
        private boolean suAvailable = false;
        private boolean unpackFailed = false;
        private List<String> suResult = null;
        private ProgressDialog dialog = null;
        String message = null;

        public restoreAppData startTask(Context c, AsyncType asyncType, RestoreAppModel restoreAppModel) {
            this.context = c;
            this.asyncType = asyncType;
            this.restoreAppModel = restoreAppModel;
            return this;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait ...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            suAvailable = Shell.SU.available();
            if (suAvailable) {
                // The context is cast to Activity to reach the package manager, so startTask must
                // receive an Activity.
                Activity activity = (Activity) context;
                String[] restoreDataCommand = new String[6];
                String[] restoreAppCommand = new String[2];
                PackageManager pm = activity.getPackageManager();
                // An installed package is uninstalled first and then installed from app.apk.
                // Otherwise only the install runs, and the second slot holds an echo so the array
                // is fully filled.
                if (PMUtils.isAppInstalled(restoreAppModel.getAPP_PACKAGE(), pm)) {
                    restoreAppCommand[0] = "pm uninstall " + shellQuote(restoreAppModel.getAPP_PACKAGE());
                    restoreAppCommand[1] = "pm install " + shellQuote(restoreAppModel.getAPP_PATH() + File.separator + "app.apk");
                } else {
                    restoreAppCommand[0] = "pm install " + shellQuote(restoreAppModel.getAPP_PATH() + File.separator + "app.apk");
                    restoreAppCommand[1] = "echo  ";
                }
                Shell.SU.run(restoreAppCommand);
                // Use the uid of the freshly installed app, or the backed up one if the install failed
                int uid;
                if (PMUtils.isAppInstalled(restoreAppModel.getAPP_PACKAGE(), pm)) {
                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = pm.getApplicationInfo(restoreAppModel.getAPP_PACKAGE(), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    uid = applicationInfo.uid;
                } else {
                    uid = restoreAppModel.getUid();
                }
                // Stops and clears the app before unpacking into /data/data. Ownership is then set
                // to the resolved uid, mode 0751 is applied recursively and SELinux labels are
                // restored, so the restored files belong to the app that reads them.
                restoreDataCommand[0] = "am force-stop " + shellQuote(restoreAppModel.getAPP_PACKAGE());
                restoreDataCommand[1] = "pm clear " + shellQuote(restoreAppModel.getAPP_PACKAGE());
                // Extracted straight into /data/data/, so the archive must hold the package folder
                // at its top level for the chown, chmod and restorecon paths below to match.
                restoreDataCommand[2] = "busybox tar xf " + shellQuote(restoreAppModel.getAPP_PATH() + File.separator
                        + "appdata.tar") + " -C /data/data/";
                restoreDataCommand[3] = "busybox chown -hR " + uid + ":" + uid + " "
                        + shellQuote("/data/data/" + restoreAppModel.getAPP_PACKAGE());
                restoreDataCommand[4] = "busybox chmod -R 0751 " + shellQuote("/data/data/" + restoreAppModel.getAPP_PACKAGE());
                restoreDataCommand[5] = "restorecon -vR " + shellQuote("/data/data/" + restoreAppModel.getAPP_PACKAGE());
                List<String> suResult = Shell.SU.run(restoreDataCommand);
                // Fall back to extracting the archive and copying the data when the tar restore fails
                if (suResult != null && hasErrors(suResult.toString())) {
                    try {
                        TarHelper.unTar(restoreAppModel.getAPP_PATH());
                        // Repeats the same stop, clear, chown, chmod and restorecon steps. The
                        // difference is that it copies the folder unTar produced at
                        // APP_PATH/<package> with toolbox cp instead of extracting with busybox
                        // tar.
                        String[] alternateRestoreDataCommand = {"am force-stop " + shellQuote(restoreAppModel.getAPP_PACKAGE()),
                                "pm clear " + shellQuote(restoreAppModel.getAPP_PACKAGE()),
                                "toolbox cp -R " + shellQuote(restoreAppModel.getAPP_PATH() + File.separator
                                        + restoreAppModel.getAPP_PACKAGE()) + " /data/data/",
                                "busybox chown -hR " + uid + ":" + uid + " "
                                        + shellQuote("/data/data/" + restoreAppModel.getAPP_PACKAGE()),
                                "busybox chmod -R 0751 " + shellQuote("/data/data/" + restoreAppModel.getAPP_PACKAGE()),
                                "restorecon -vR " + shellQuote("/data/data/" + restoreAppModel.getAPP_PACKAGE())};
                        Shell.SU.run(alternateRestoreDataCommand);
                        // Removes that extracted folder once the copy commands have run. If unTar
                        // threw, this step is skipped.
                        FileUtils.deleteTarget(restoreAppModel.getAPP_PATH() + File.separator
                                + restoreAppModel.getAPP_PACKAGE());
                    } catch (IOException e) {
                        e.printStackTrace();
                        unpackFailed = true;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
            Intent resultIntent = new Intent("AsyncUtil");
            // Success needs su and no unpack exception. Error text in the first data step alone
            // does not make it false.
            resultIntent.putExtra("success", suAvailable && !unpackFailed);
            resultIntent.putExtra("type", asyncType);
            App.getContext().sendBroadcast(resultIntent);
            if (!suAvailable) {
                Dialogs.noSu(context);
            }
        }
    }

    /**
     * Checks su off the UI thread and stores the result in App.isRoot. It sends no broadcast, so
     * callers read App.isRoot after the task finishes.
     */
    public static class rootCheck extends AsyncTask<Void, Void, Void> {

        boolean showDialog;
        private Context context = null;
        private boolean suAvailable = false;
        private ProgressDialog dialog = null;

        public rootCheck startTask(Context c, boolean showDialog) {
            this.context = c;
            this.showDialog = showDialog;
            return this;
        }

        @Override
        protected void onPreExecute() {
            // The dialog exists only when showDialog is true, and onPostExecute dismisses it under
            // the same flag.
            if (showDialog) {
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getString(R.string.root_check));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            suAvailable = Shell.SU.available();
            // App.isRoot is written on the worker thread before onPostExecute runs.
            App.isRoot = suAvailable;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (showDialog) {
                dialog.dismiss();
            }
        }
    }

}
