package com.k2.backup.util;

import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.k2.backup.App;
import com.k2.backup.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static file helpers for backup folders, logs and the folder picker.
 */
public class FileUtils {

    /**
     * Returns the whole file as text, or "" when it is missing or unreadable.
     */
    public static String readTextFromFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        try {
            InputStream in = new FileInputStream(file);
            // The buffer is sized from the length at open time. If the file grows meanwhile, the
            // extra bytes are not read; if it shrinks, read returns -1 and the loop stops early.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // A single read may return fewer bytes than requested, so the loop continues until the
            // buffer is full or the stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            in.close();
            // Only the bytes actually read are decoded, and always as UTF-8.
            return new String(bytes, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes text to dirPath/fileName, replacing any old file. Failures are only printed.
     */
    public static void createLogFile(StringBuilder text, String fileName, String dirPath) {
        try {
            // FileWriter uses the platform default charset, which is UTF-8 on Android, so this
            // matches readTextFromFile.
            FileWriter writer = new FileWriter(new File(dirPath, fileName));
            writer.write(text.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // dst is created or truncated before the copy starts. Both streams are closed even when a
        // read or write throws.
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Deletes a file or a folder with everything in it. Returns 0 when nothing is left, 1 otherwise.
     */
    public static int deleteTarget(String path) {
        File target = new File(path);
        deleteRecursive(target);
        // File.delete reports failure only through its return value, so success is judged by
        // whether the target is still there.
        return target.exists() ? 1 : 0;
    }

    private static void deleteRecursive(File file) {
        // listFiles returns null for plain files and for folders it cannot list, which ends the
        // recursion. Children go first because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Total size in bytes of all files under dir.
     */
    public static long dirSize(File dir) {
        File[] children = dir.listFiles();
        // A null listing means a plain file, which is counted by its length. A missing path has
        // length 0.
        if (children == null) {
            return dir.length();
        }
        long size = 0;
        for (File child : children) {
            size += dirSize(child);
        }
        return size;
    }

    /**
     * Names of the sub-folders of path that hold a backProp.json or mainBackProp.json, so other
     * folders (such as SMS, CALL_LOGS and WIFI) are left out. Throws NullPointerException when
     * path cannot be listed.
     */
    public static ArrayList<String> getRestoreFileList(String path) {
        ArrayList<String> list = new ArrayList<>();
        // A plain file has no backProp.json beneath it, so only folders can match.
        for (File file : new File(path).listFiles()) {
            if (new File(file, "backProp.json").isFile() || new File(file, "mainBackProp.json").isFile()) {
                list.add(file.getName());
            }
        }
        return list;
    }

    /**
     * Number of app backups inside one backup folder.
     */
    public static int getRestoreDirCount(String dirPath) {
        return getRestoreFileList(dirPath).size();
    }

    /**
     * Sub-folder names of dir plus ".." for the folder above.
     */
    public static ArrayList<String> getFileList(String dir) {
        ArrayList<String> list = new ArrayList<>();
        // ".." is always first, even when dir cannot be listed, so the picker can always go up.
        list.add("..");
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Plain files are left out. The order is whatever listFiles returns, with no
                // sorting.
                if (file.isDirectory()) {
                    list.add(file.getName());
                }
            }
        }
        return list;
    }

    /**
     * The "backup_location" preference, or the backup folder under external storage.
     */
    public static String getBackupLocation() {
        String defaultLocation = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + App.getContext().getString(R.string.backup_folder);
        // The default is used only when "backup_location" has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(App.getContext())
                .getString("backup_location", defaultLocation);
    }

    /**
     * Collapses repeated "/" and drops a trailing one.
     */
    public static String cleanFilePath(String path) {
        // For example, "/sdcard//Backups/" becomes "/sdcard/Backups". A lone "/" stays "/" because
        // of the length check.
        path = path.replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static long getAvailableInternalMemorySize(StatFs stat) {
        // The long getters avoid int overflow. For example, 1,000,000 free blocks of 4096 bytes
        // give 4,096,000,000 bytes.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static long getTotalInternalMemorySize(StatFs stat) {
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }
}
