/*
 * Answers package questions through the PackageManager: whether one package is installed, by
 * catching NameNotFoundException, and how many installed packages are user or system ones, from
 * one pass over getInstalledPackages.
 */
package com.k2.backup.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package manager look-ups.
 */
public class PMUtils {

    public static boolean isAppInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getUserAppsCount(Context context) {
        return countApps(context, 0);
    }

    public static int getSystemAppsCount(Context context) {
        return countApps(context, ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Counts installed packages whose FLAG_SYSTEM bit equals flag.
     */
    private static int countApps(Context context, int flag) {
        int count = 0;
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            // Masking leaves either 0 or FLAG_SYSTEM, so flag 0 counts user packages and
            // FLAG_SYSTEM counts system ones.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == flag) {
                count++;
            }
        }
        return count;
    }
}
