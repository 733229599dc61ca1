/*
 * Tests the purchase screen, the purchase dialog and the unlocking of backup items against a store
 * controlled by the test. IabHelper.markPurchasedForTest decides which SKUs the store reports as
 * bought. App.getStat shows what the app has recorded. The @After hook clears both the store marks
 * and PurchaseManager2's static flags, so each test starts unpaid. openPurchases waits until both
 * rows exist and the first row's price has replaced the loading placeholder. backupItem waits for
 * the four backup rows, and click idles the looper after each tap, so dialogs, toasts and started
 * activities are in place before assertions run.
 */
package com.k2.backup.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.k2.backup.App;
import com.k2.backup.BackupUserApps;
import com.k2.backup.ExtraActivity;
import com.k2.backup.IabUtils.IabHelper;
import com.k2.backup.MainActivity;
import com.k2.backup.R;
import com.k2.backup.RestoreActivity;
import com.k2.backup.util.PurchaseManager2;
import com.k2.backup.util.SimpleCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.k2.backup.TestUtil.buyInPurchaseDialog;
import static com.k2.backup.TestUtil.text;
import static com.k2.backup.TestUtil.toast;
import static com.k2.backup.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IapManager2Test {

    @Before
    public void grantStorage() {
        // Granted before each test builds an activity, so setup() runs with storage access already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Each test is a fresh install: nothing marked bought, and the purchase flags as a new process has them. */
    @After
    public void forgetPurchases() {
        IabHelper.resetPurchasesForTest();
        PurchaseManager2.SYSTEM_APPS_PURCHASED_ALREADY = false;
        PurchaseManager2.EXTRAS_PURCHASED = false;
    }

    @Test
    public void unpaidBuyEndsInTheErrorToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openPurchases(main);
        // Rows are positional: row 0 is System apps and row 1 is Extras.
        View system = list.getChildAt(0), extras = list.getChildAt(1);
        assertEquals("System apps", text(system, R.id.iap_item_title));
        assertEquals("What you get: " + main.getString(R.string.purchase_system_apps_description),
                text(system, R.id.iap_item_description));
        assertEquals("Extras", text(extras, R.id.iap_item_title));
        assertEquals("What you get: " + main.getString(R.string.purchase_extras_description),
                text(extras, R.id.iap_item_description));
        assertEquals("Buy now", text(extras, R.id.iap_buy_text));

        // No SKU is marked in the store, so this purchase fails and only the error toast appears.
        click(system.findViewById(R.id.buy_iap_item));
        assertTrue(toast().contains("Unable to buy item"));
        // Row 0 is read again from the list after the click, and the stat stays false because
        // nothing was recorded.
        assertEquals("Buy now", text(list.getChildAt(0), R.id.iap_buy_text));
        assertFalse(App.getStat("system_apps"));
    }

    @Test
    public void boughtSkusAreRecordedAndOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openPurchases(main);
        assertEquals("Buy now", text(list.getChildAt(0), R.id.iap_buy_text));
        // Marked before the tap, so the store reports success and the app records the stat and
        // disables the button.
        IabHelper.markPurchasedForTest("system_apps");
        click(list.getChildAt(0).findViewById(R.id.buy_iap_item));
        assertEquals("Already purchased", text(list.getChildAt(0), R.id.iap_buy_text));
        assertFalse(list.getChildAt(0).findViewById(R.id.buy_iap_item).isEnabled());
        assertTrue(App.getStat("system_apps"));

        // Extras bought elsewhere: the store's inventory reports it when the screen opens.
        IabHelper.markPurchasedForTest("extra_pack");
        // Leaving and reopening the screen makes it query the store's inventory again, which is
        // how the extra_pack mark is picked up without a tap.
        main.onBackPressed();
        list = openPurchases(main);
        assertEquals("Already purchased", text(list.getChildAt(1), R.id.iap_buy_text));
        assertTrue(App.getStat("extra_pack"));

        main.onBackPressed();
        // Backup row 1 now opens BackupUserApps with system_app set, and row 3 opens
        // ExtraActivity; neither opens without its recorded stat.
        backupItem(main, 1);
        Intent system = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupUserApps.class.getName(), system.getComponent().getClassName());
        assertTrue(system.getBooleanExtra("system_app", false));
        backupItem(main, 3);
        assertEquals(ExtraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseDialogBuyOpensPurchases() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing bought, row 1 shows the dialog tagged "purchase" rather than starting an
        // activity.
        backupItem(main, 1);
        buyInPurchaseDialog(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof IapManager2);

        // From a restore, "install as system" asks to buy and opens the purchases in a new main screen.
        File backup = new File(Environment.getExternalStorageDirectory(), "Backups/Monday");
        // An empty backup folder is enough for RestoreActivity, which needs only the path and name
        // extras.
        backup.mkdirs();
        Intent restore = new Intent().putExtra("path", backup.getPath()).putExtra("name", "Monday");
        RestoreActivity restoreActivity = Robolectric.buildActivity(RestoreActivity.class, restore).setup().get();
        shadowOf(restoreActivity).clickMenuItem(R.id.action_install_as_system);
        buyInPurchaseDialog(restoreActivity);
        // The restore screen does not show purchases itself; it starts a main screen carrying the
        // open_iap action, and a second MainActivity built from that intent shows IapManager2.
        Intent home = shadowOf(restoreActivity).getNextStartedActivity();
        assertEquals("open_iap", home.getStringExtra("action"));
        MainActivity second = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof IapManager2);
    }

    @Test
    public void statOfAnotherDeviceDoesNotUnlock() {
        // The stat is encrypted with the text "another device", so it does not match this device
        // and the item stays locked.
        App.backStat.addStat(SimpleCrypto.runEncryption("system_apps", "another device"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        backupItem(main, 1);
        assertNotNull(main.getFragmentManager().findFragmentByTag("purchase"));
        // The dialog is shown and no activity is started, so the locked item did not open.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static ListView openPurchases(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_purchases);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.iap_list);
        // The price text leaving its loading placeholder shows that the store query has returned.
        waitFor(() -> list.getChildCount() == 2 && !"Loading…".equals(text(list.getChildAt(0), R.id.iap_item_price)));
        return list;
    }

    private static void backupItem(MainActivity main, int position) {
        ListView items = (ListView) main.findViewById(R.id.backup_items);
        // The backup list fills its rows asynchronously; waiting for four children makes
        // getChildAt by position valid.
        waitFor(() -> items.getChildCount() == 4);
        click(items.getChildAt(position));
    }

    private static void click(View view) {
        // Idling after the click runs work it posted to the main looper, such as purchase
        // callbacks, toasts and fragment changes.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
