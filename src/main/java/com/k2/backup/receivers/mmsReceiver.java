/*
 * Accepts broadcasts through an empty onReceive, so nothing runs when one arrives.
 */
package com.k2.backup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class mmsReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
