/*
 * A service that refuses binding, returning null from onBind, and does nothing else.
 */
package com.k2.backup.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class smsSendService extends Service {



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
