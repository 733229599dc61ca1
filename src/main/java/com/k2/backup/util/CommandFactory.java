/*
 * Builds shell command lines for backing up and restoring apps, their private data and system
 * apps; the methods only assemble strings for a caller to run. Backup and restore methods come in
 * pairs that share a layout under the backup folder: app.apk for the package, appdata.tar for
 * tar-based data, or a copied package folder for the alternate path. The choice between busybox
 * and toybox follows CMDProcessor.isBusyBoxInstalled.
 */
package com.k2.backup.util;

import android.content.pm.PackageManager;
import android.os.Build;

import com.k2.backup.App;
import com.k2.backup.ObjectModels.BackupModel;
import com.k2.backup.ObjectModels.RestoreAppModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommandFactory {



     /**
      * pm install -r reinstalls over an existing install and keeps its data.
      */
     public static String[] getAppRestoreCommand (String appPath){
        return new String[]{
                "pm install -r "+ appPath +File.separator+ "app.apk"
        };
    }

    public static List<String> getDataRestoreCommand (RestoreAppModel restoreAppModel){
        PackageManager pm = App.getContext().getPackageManager();
        List<String> restoreDataCommand = new ArrayList<>();

        String dataPath = restoreAppModel.getAPP_PATH();
        // The owner uid comes from the installed package when there is one, and otherwise from the
        // uid saved in the model; it stays 0 if the lookup throws.
        int uid = 0;
        if(PMUtils.isAppInstalled(restoreAppModel.getAPP_PACKAGE(),pm)){
            try {
                uid = pm.getApplicationInfo(restoreAppModel.getAPP_PACKAGE() , PackageManager.GET_META_DATA).uid;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else
            uid = restoreAppModel.getUid();

        restoreDataCommand.add("cd "+dataPath);//go to the directory
        restoreDataCommand.add("am force-stop "+restoreAppModel.getAPP_PACKAGE());// force stop the application
        restoreDataCommand.add("pm clear "+restoreAppModel.getAPP_PACKAGE());// clear data,cache of the application.

        // Runs after pm clear so the extracted files are not wiped. Entries begin with the package
        // name because getBackupDataCommand archived with -C /data/data/, so extracting into
        // /data/data/ puts them back in place.
        restoreDataCommand.add("tar xf "+dataPath+File.separator+"appdata.tar -C /data/data/");//extract tar archive to its location
        // Ownership and mode are set after extraction, and restorecon then resets SELinux labels
        // on the restored tree.
        restoreDataCommand.add("chown -hR " + uid + ":" + uid +" "+ "/data/data/"+restoreAppModel.getAPP_PACKAGE());// fix folder ownership
        restoreDataCommand.add("chmod -R 0751 " +"/data/data/"+ restoreAppModel.getAPP_PACKAGE());//change mode
        restoreDataCommand.add("restorecon -vR \"/data/data/"+restoreAppModel.getAPP_PACKAGE()+"\"");
        return restoreDataCommand;

    }

    public static List<String> getAlternateRestoreDataCommand (RestoreAppModel restoreAppModel){
        PackageManager pm = App.getContext().getPackageManager();
        List<String> restoreDataCommand = new ArrayList<>();

        int uid = 0;
        if(PMUtils.isAppInstalled(restoreAppModel.getAPP_PACKAGE(),pm)){
            try {
                uid = pm.getApplicationInfo(restoreAppModel.getAPP_PACKAGE() , PackageManager.GET_META_DATA).uid;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else
            uid = restoreAppModel.getUid();

        restoreDataCommand.add("am force-stop "+restoreAppModel.getAPP_PACKAGE());// force stop the application
        restoreDataCommand.add("pm clear "+restoreAppModel.getAPP_PACKAGE());// clear data,cache of the application.

        // Pairs with getAlternateBackupDataCommand, which copied the data folder to
        // APP_PATH/package; this copies it back under /data/data/.
        restoreDataCommand.add("cp -R "+restoreAppModel.getAPP_PATH()+File.separator+restoreAppModel.getAPP_PACKAGE()+" /data/data/");
        restoreDataCommand.add("chown -hR " + uid + ":" + uid +" "+ "/data/data/"+restoreAppModel.getAPP_PACKAGE());// fix folder ownership
        restoreDataCommand.add("chmod -R 0751 /data/data/" + restoreAppModel.getAPP_PACKAGE());//change mode
        restoreDataCommand.add("restorecon -vR \"/data/data/"+restoreAppModel.getAPP_PACKAGE()+"\"");
        return restoreDataCommand;

    }

    public static List<String> getSystemRestoreCommand (RestoreAppModel restoreAppModel){

        List<String> systemRestoreCommand = new ArrayList<>();
        String appName=restoreAppModel.getAPP_NAME().trim();

        // Spaces are removed, then the name is single-quoted with each inner quote written as
        // quote, backslash, quote, quote. Example: My App's becomes MyApp's, then 'MyApp'\''s',
        // which the shell reads as one word.
        if(appName.contains(" ")){
            appName=appName.replaceAll(" ","");
        }
        // quote the app name for the shell
        appName="'"+appName.replace("'","'\\''")+"'";
        String TOOL_BOX="busybox";
        if (!CMDProcessor.isBusyBoxInstalled()){
            TOOL_BOX="toybox";
        }
        // From API 21 each system app gets its own folder, /system/app/Name/Name.apk; older
        // versions use a bare /system/app/Name.apk.
        if (Build.VERSION.SDK_INT >= 21) {//for android version 5.0+

            systemRestoreCommand.add("mkdir /system/app/" + appName);
            systemRestoreCommand.add("cp " + restoreAppModel.getAPP_PATH() + File.separator + "app.apk" + " /system/app/" + appName + "/" + appName + ".apk");
            // The recursive 0755 runs first, so the next line leaves the folder at 0755 and
            // narrows only the apk to 0644.
            systemRestoreCommand.add(TOOL_BOX+" chmod -R 0755 /system/app/" + appName);
            systemRestoreCommand.add(TOOL_BOX+" chmod -R 0644 /system/app/" + appName +"/"+ appName + ".apk");
        } else {
            systemRestoreCommand.add("cp " + restoreAppModel.getAPP_PATH() + File.separator + "app.apk" + " /system/app/" + appName + ".apk");
            systemRestoreCommand.add(TOOL_BOX+" chmod -R 0644 /system/app/" + appName + ".apk");
        }
        return systemRestoreCommand;
    }

    public static String[] getBackupAppCommand (BackupModel backupModel,String APP_DIR){

        return new String[]{"cp "+backupModel.getAppSourceLocation()+" "+APP_DIR+ File.separator+"app.apk"};
    }

    public static String[] getBackupDataCommand (BackupModel backupModel,String APP_DIR){
        String TOOL_BOX="busybox";
        if (!CMDProcessor.isBusyBoxInstalled()){
            TOOL_BOX="toybox";
        }
        // Excludes the package's cache and lib folders, and -C /data/data/ makes entry names start
        // with the package name, as the tar restore expects.
        return new String[]{TOOL_BOX+" tar cf "+APP_DIR+"/appdata.tar --exclude "+backupModel.getAppPackageName()+"/cache --exclude "+backupModel.getAppPackageName()+"/lib -C /data/data/ "+backupModel.getAppPackageName()};
    }

    public static String[] getAlternateBackupDataCommand (BackupModel backupModel,String APP_DIR) {

        return new String[]{"cp -R " + backupModel.getAppDataLocation() + " " + APP_DIR + File.separator + backupModel.getAppPackageName()};
    }
}
