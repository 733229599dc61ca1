/*
 * Robolectric tests of the paid extras screen, from purchase through backup, restore and deletion.
 * Each test builds the home activity, buys the extra pack through the purchase dialog and screen,
 * then opens ExtraActivity from row 3 of the Backup list and taps rows in its Backup or Restore
 * tab. Backups read from an in-memory Store content provider registered under the sms or call_log
 * authority, or from the shadow Wi-Fi manager. The tests check both the summary dialog and the
 * JSON file written under the external Backups folder. Restores tap a Restore-tab row, wait for
 * the "Restore complete" dialog, then check what was written back. The main field lives for the
 * whole test, so the purchase runs once and later opens reuse the same home screen.
 */
package com.k2.backup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.fragments.ExtraRestoreFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.k2.backup.TestUtil.buyInPurchaseDialog;
import static com.k2.backup.TestUtil.buyOnPurchaseScreen;
import static com.k2.backup.TestUtil.confirm;
import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.waitFor;
import static com.k2.backup.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtraActivityTest {

    /** The phone's SMS or call-log store, as the host: rows in memory, every column returned. */
    public static class Store extends ContentProvider {
        /**
         * Rows in insertion order. Tests fill and clear this list directly and insert appends to
         * it, so the row at index i is reported with _id i+1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        /**
         * Projection, selection and sort order are ignored. The columns are _id followed by every
         * key seen in any row, in first-seen order, and a row lacking a column gets null there.
         * For example, rows {address, body} and {address, type} give columns _id, address, body,
         * type, and the second row's body is null.
         */
        public synchronized Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            Set<String> cols = new LinkedHashSet<>();
            cols.add("_id");
            for (ContentValues v : rows) cols.addAll(v.keySet());
            MatrixCursor c = new MatrixCursor(cols.toArray(new String[0]));
            for (int i = 0; i < rows.size(); i++) {
                MatrixCursor.RowBuilder b = c.newRow();
                // _id is not stored but derived from position, so after rows.clear() and new
                // inserts the ids start again at 1; this is why the first backed-up SMS has id 1.
                for (String col : cols) b.add(col.equals("_id") ? (Object) (i + 1L) : rows.get(i).get(col));
            }
            return c;
        }

        public synchronized Uri insert(Uri uri, ContentValues v) {
            // The values are copied on insert, so later changes by the caller do not alter the
            // stored row.
            rows.add(new ContentValues(v));
            // The returned Uri ends with the new row count, which is the same _id that query
            // reports for that row.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Delete and update change nothing and report zero affected rows.
         */
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Created lazily by openExtras and kept for the rest of the test, so the extras purchase is
     * walked through only once per test.
     */
    private MainActivity main;
    /**
     * The folder the app's backup files are read from and seeded into.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "Backups");

    @Before
    public void setUp() {
        // Clears purchases recorded by an earlier test, so each test starts with the extras
        // unbought.
        IabHelper.resetPurchasesForTest();
        // Storage write permission is granted up front because backups are written to and listed
        // from external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void extrasArePaidAndOpenOnceBought() {
        // Before buying, tapping row 3 shows the "purchase" dialog and starts no activity.
        // Cancelling that dialog leaves the pack unbought, so openExtras then takes its buy path.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow((ListView) main.findViewById(R.id.backup_items), 3);
        DialogFragment purchase = shownDialog(main, "purchase");
        assertTrue(purchase.getDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        purchase.getView().findViewById(R.id.purchase_negative).performClick();

        ExtraActivity extra = openExtras();
        TabLayout tabs = (TabLayout) extra.findViewById(R.id.extra_tabs);
        assertEquals("Backup", tabs.getTabAt(0).getText().toString());
        assertEquals("Restore", tabs.getTabAt(1).getText().toString());
        ListView items = (ListView) extra.findViewById(R.id.extra_items);
        assertEquals("SMS", text(items.getChildAt(0), R.id.backup_item_title));
        assertEquals("Call logs", text(items.getChildAt(1), R.id.backup_item_title));
        assertEquals("Wi-Fi", text(items.getChildAt(2), R.id.backup_item_title));
        // The home screen's rows are still built on the home screen.
        ListView home = (ListView) main.findViewById(R.id.backup_items);
        // The home list's rows must still be built with MainActivity as their context after
        // ExtraActivity has been opened.
        assertSame(main, home.getAdapter().getView(0, null, home).getContext());
    }

    @Test
    public void smsRoundTripSwitchesTheDefaultSmsApp() throws Exception {
        // Registering Store under the "sms" authority makes the app's SMS queries and inserts land
        // in sms.rows.
        Store sms = Robolectric.setupContentProvider(Store.class, "sms");
        sms.rows.add(values("address", "+100", "body", "hello", "date", 1700000000000L, "type", 1, "read", 1));
        sms.rows.add(values("address", "+200", "body", "bye", "date", 1700000001000L, "type", 2, "read", 0));
        grantExtras();
        ExtraActivity extra = openExtras();
        // Row 0 is SMS; it expects a summary of type SMS with size 2 and a file at SMS/mine.json.
        JSONObject file = backup(extra, 0, "SMS/mine.json", "SMS", 2);
        assertEquals("sms", file.getString("type"));
        JSONObject first = file.getJSONArray("data").getJSONObject(0);
        assertEquals("hello", first.getString("body"));
        assertEquals("+100", first.getString("address"));
        assertEquals(1700000000000L, first.getLong("date"));
        assertEquals(1, first.getInt("id"));

        // The store is emptied so that after the restore exactly the two backed-up messages are
        // present.
        sms.rows.clear();
        // While another package is the default SMS app, restore first asks to become the default
        // with ACTION_CHANGE_DEFAULT for a result. The test then makes the app the default and
        // feeds RESULT_OK back, which lets the restore proceed.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.messages");
        extra = openExtras();
        restore(extra, 0);
        Intent ask = shadowOf(extra).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(extra.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(extra.getPackageName());
        shadowOf(extra).receiveResult(ask, Activity.RESULT_OK, null);

        // The restore finishes asynchronously, so waitFor polls until both rows are inserted and
        // the completion dialog is showing.
        waitFor(() -> sms.rows.size() == 2 && restoredShown());
        assertEquals("bye", sms.rows.get(1).getAsString("body"));
        assertEquals("+200", sms.rows.get(1).getAsString("address"));
        assertEquals(1700000001000L, (long) sms.rows.get(1).getAsLong("date"));
        // After restoring, the app starts another change-default intent naming the previous
        // package, handing the default back.
        Intent back = shadowOf(extra).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, back.getAction());
        assertEquals("com.example.messages", back.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void callLogRoundTrip() throws Exception {
        // Registered under "call_log" so the app's call-log reads and writes go to calls.rows.
        Store calls = Robolectric.setupContentProvider(Store.class, "call_log");
        calls.rows.add(values("number", "555", "date", 1700000000000L, "duration", 42, "type", 1, "name", "Ann"));
        grantExtras();
        JSONObject file = backup(openExtras(), 1, "CALL_LOGS/mine.json", "Call logs", 1);
        assertEquals("call_logs", file.getString("type"));
        JSONObject call = file.getJSONArray("data").getJSONObject(0);
        assertEquals("555", call.getString("number"));
        // The provider's "name" column is stored as "caller_name" in the file and mapped back to
        // "name" on restore.
        assertEquals("Ann", call.getString("caller_name"));
        assertEquals(42, call.getInt("duration"));

        calls.rows.clear();
        // Row 0 is the only file this test wrote, so it is the backup just made.
        restore(openExtras(), 0);
        waitFor(() -> calls.rows.size() == 1 && restoredShown());
        ContentValues row = calls.rows.get(0);
        assertEquals("555", row.getAsString("number"));
        assertEquals("Ann", row.getAsString("name"));
        assertEquals(1700000000000L, (long) row.getAsLong("date"));
        assertEquals(42, (int) row.getAsInteger("duration"));
    }

    @Test
    public void wifiRoundTrip() throws Exception {
        // Wi-Fi networks live in the shadow WifiManager; no extra permissions are granted for this
        // round trip.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // The SSID and key use the quoted form WifiConfiguration keeps. The file holds them
        // unquoted, and restore adds the quotes back, as the later asserts show.
        home.SSID = "\"Home\"";
        home.preSharedKey = "\"secret\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(home);
        JSONObject file = backup(openExtras(), 2, "WIFI/mine.json", "Wi-Fi", 1);
        assertEquals("wifi_ap", file.getString("type"));
        JSONObject net = file.getJSONArray("data").getJSONObject(0);
        assertEquals("Home", net.getString("ssid"));
        assertEquals("secret", net.getString("password"));
        // The WPA_PSK key-management bit is written as the name "WPA-PSK".
        assertEquals("WPA-PSK", net.getString("key_mgmt"));

        // Removing the network makes the restore add it again; exactly one network must exist
        // afterwards.
        wifi.removeNetwork(wifi.getConfiguredNetworks().get(0).networkId);
        restore(openExtras(), 0);
        waitFor(this::restoredShown);
        List<WifiConfiguration> nets = wifi.getConfiguredNetworks();
        assertEquals(1, nets.size());
        assertEquals("\"Home\"", nets.get(0).SSID);
        assertEquals("\"secret\"", nets.get(0).preSharedKey);
        assertTrue(nets.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // Restored over the same network saved with another password: the saved one is updated.
        WifiConfiguration changed = nets.get(0);
        changed.preSharedKey = "\"other\"";
        wifi.updateNetwork(changed);
        // The earlier completion dialog is dismissed so that restoredShown cannot succeed on it
        // before the second restore finishes.
        ShadowDialog.getLatestDialog().dismiss();
        restore(openExtras(), 0);
        waitFor(this::restoredShown);
        assertEquals(1, wifi.getConfiguredNetworks().size());
        // The count stays at one and the key returns to the backed-up value, so the restore
        // updated the matching SSID rather than adding a second entry.
        assertEquals("\"secret\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void restoreListShowsOwnFilesAndDeletesOne() throws Exception {
        // Three files are seeded, but only two carry the app's id string. The list therefore shows
        // 2 rows, and other.json is neither shown nor deleted.
        write(new File(root, "WIFI/net.json"), "{\"id\":\"Created using Backup +\",\"type\":\"wifi_ap\",\"date_time\":\"d2\","
                + "\"device\":\"Brand dev\",\"size\":3,\"data\":[]}");
        write(new File(root, "SMS/texts.json"), "{\"id\":\"Created using Backup +\",\"type\":\"sms\",\"date_time\":\"d1\","
                + "\"device\":\"Brand dev\",\"size\":5,\"data\":[]}");
        write(new File(root, "SMS/other.json"),
                "{\"id\":\"Made elsewhere\",\"type\":\"sms\",\"date_time\":\"d\",\"device\":\"x\",\"size\":1,\"data\":[]}");
        ExtraActivity extra = openExtras();
        ListView list = restoreList(extra);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the SMS file even though it was written second. Names are shown without the
        // .json extension, and sizes are prefixed with "Size: ".
        View row = list.getChildAt(0);
        assertEquals("texts", text(row, R.id.extra_restore_item_name));
        assertEquals("d1", text(row, R.id.extra_restore_item_date));
        assertEquals("Brand dev", text(row, R.id.extra_restore_item_device));
        assertEquals("Size: 5", text(row, R.id.extra_restore_item_size));
        assertEquals(R.drawable.ic_action_sms, shadowOf(((ImageView) row.findViewById(R.id.extra_restore_item_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals("net", text(list.getChildAt(1), R.id.extra_restore_item_name));

        // Tapping a row opens the "extra_restore" dialog. Its delete button plus confirmation
        // removes the file, and the open list drops to 1 row without being rebuilt.
        list.getChildAt(1).performClick();
        DialogFragment dialog = shownDialog(extra, "extra_restore");
        assertEquals("Size: 3", text(dialog.getView(), R.id.extra_restore_dialog_size));
        dialog.getView().findViewById(R.id.extra_delete_dialog_button).performClick();
        confirm();
        assertFalse(new File(root, "WIFI/net.json").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(root, "SMS/other.json").exists());
    }

    @Test
    public void emptyStoreGivesAnEmptyBackup() throws Exception {
        // A store with no rows gives a backup of size 0 with an empty data array. Restoring that
        // file inserts nothing but still ends with the completion dialog.
        Store calls = Robolectric.setupContentProvider(Store.class, "call_log");
        grantExtras();
        JSONObject file = backup(openExtras(), 1, "CALL_LOGS/mine.json", "Call logs", 0);
        assertEquals(0, file.getJSONArray("data").length());

        restore(openExtras(), 0);
        waitFor(this::restoredShown);
        assertTrue(calls.rows.isEmpty());
    }

    @Test
    public void smsBackupAsksForPermissionFirst() {
        ExtraActivity extra = openExtras();
        // Without READ_SMS, tapping the SMS row requests permissions with code 123 instead of
        // showing the extra_backup dialog.
        clickRow((ListView) extra.findViewById(R.id.extra_items), 0);
        assertEquals(123, shadowOf(extra).getLastRequestedPermission().requestCode);
        assertNull(extra.getFragmentManager().findFragmentByTag("extra_backup"));

        // A denied result shows the permission-needed toast and still opens no backup dialog.
        extra.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(extra.getString(R.string.extra_permission_needed), ShadowToast.getTextOfLatestToast());
        assertNull(extra.getFragmentManager().findFragmentByTag("extra_backup"));

        // The permissions are also granted in the shadow application, so the app's own checks
        // agree with the granted result delivered next.
        grantExtras();
        extra.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shownDialog(extra, "extra_backup").getDialog().isShowing());
    }

    /** Buys the extras through the app's own purchase path (first call), then opens them from the Backup tab. */
    private ExtraActivity openExtras() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ListView items = (ListView) main.findViewById(R.id.backup_items);
        // The purchase steps run only while the pack is not recorded as bought.
        // markPurchasedForTest makes the billing helper report the pack as owned, and the test
        // then walks the dialog and purchase screen and backs out to the home list.
        if (!App.getStat("extra_pack")) {
            IabHelper.markPurchasedForTest("extra_pack");
            clickRow(items, 3);
            buyInPurchaseDialog(main);
            buyOnPurchaseScreen(main, "extra_pack");
            main.onBackPressed();
        }
        // With the pack owned, tapping row 3 starts ExtraActivity. The started intent is captured
        // and the activity is built from it, so it receives the same intent the app sent.
        clickRow(items, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ExtraActivity.class, intent).setup().get();
    }

    /** Backs up row position under the name "mine"; checks the summary and returns the file written. */
    private JSONObject backup(ExtraActivity extra, int position, String path, String type, int size) throws Exception {
        clickRow((ListView) extra.findViewById(R.id.extra_items), position);
        DialogFragment dialog = shownDialog(extra, "extra_backup");
        EditText name = (EditText) dialog.getView().findViewById(R.id.message_backup_name);
        // The suggested name is timestamp-shaped: four digits, two, two, a double dash, then three
        // two-digit groups separated by dashes.
        assertTrue(name.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d"));
        name.setText("mine");
        dialog.getView().findViewById(R.id.message_start_backup).performClick();
        // The summary dialog's message is the type label and the item count on two lines, for
        // example "Type: SMS\nSize: 2".
        assertEquals("Type: " + type + "\nSize: " + size,
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The file is read whole from root plus the type's folder and the name "mine" with .json
        // added.
        JSONObject file = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(root, path).toPath())));
        assertEquals("Created using Backup +", file.getString("id"));
        assertEquals(size, file.getInt("size"));
        assertTrue(file.getString("date_time").length() > 0);
        assertTrue(file.getString("device").length() > 0);
        return file;
    }

    /** Taps restore on the Restore tab's row position. */
    private void restore(ExtraActivity extra, int position) {
        restoreList(extra).getChildAt(position).performClick();
        // Presses the restore button in the "extra_restore" dialog that the row tap opened.
        shownDialog(extra, "extra_restore").getView().findViewById(R.id.extra_restore_dialog_button).performClick();
    }

    /**
     * True only while the latest dialog is showing and titled "Restore complete". Checking
     * isShowing lets a dismissed dialog from an earlier restore be ignored.
     */
    private boolean restoredShown() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && "Restore complete".equals(shadowOf(d).getTitle().toString());
    }

    /**
     * Finds the Restore tab's page among the support fragments and returns its list. Fails with
     * AssertionError if that page has not been created.
     */
    private ListView restoreList(ExtraActivity extra) {
        for (Fragment f : extra.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExtraRestoreFragment) return (ListView) f.getView().findViewById(R.id.extra_items);
        }
        throw new AssertionError("no Restore tab");
    }

    /**
     * Dialogs here are framework DialogFragments on getFragmentManager. Pending transactions are
     * executed first so that a just-shown dialog can be found by its tag; the result is null if
     * none has that tag.
     */
    private static DialogFragment shownDialog(Activity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idling the main looper first lets the list lay out its rows, so getChildAt can return the
     * row view.
     */
    private static void clickRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position).performClick();
    }

    /**
     * Grants SMS read plus call-log read and write; the Wi-Fi test does not call this.
     */
    private void grantExtras() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    /**
     * Takes alternating keys and values. Long and Integer values keep their types so getAsLong and
     * getAsInteger read them back; every other value must be a String.
     */
    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            if (o instanceof Long) v.put((String) kv[i], (Long) o);
            else if (o instanceof Integer) v.put((String) kv[i], (Integer) o);
            else v.put((String) kv[i], (String) o);
        }
        return v;
    }
}
