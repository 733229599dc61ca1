/*
 * Packs every regular file under an app's data folder into appdata.tar inside the backup folder,
 * and unpacks such an archive back. alternativeTar walks the tree through listFile and
 * collectFile, which append to the shared static fileList, then hands that list to
 * createTarArchive and deletes the source folder. Entry names are absolute paths with the backup
 * folder path removed, and unTar resolves each name against that same folder through resolveEntry.
 */
package com.k2.backup.jtar;

import android.util.Log;

import com.k2.backup.util.FileUtils;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.kamranzafar.jtar.TarOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TarHelper {

    /**
     * Static accumulator filled by collectFile and shared by every call, so alternativeTar empties
     * it before each walk.
     */
    static ArrayList<File> fileList=new ArrayList<>();

    /**
     * Only regular files become entries, so empty folders are not archived. The source folder is
     * deleted only when createTarArchive returns normally; on any exception the trace is printed
     * and the folder stays in place.
     */
    public static void alternativeTar(String APP_DIR,String APP_DATA){

        if(fileList==null){
            fileList=new ArrayList<>();
        }
        else{
            fileList.clear();
        }
        File dataDir=new File(APP_DIR+File.separator+APP_DATA);
        listFile(dataDir,APP_DIR);

        try {
           TarHelper.createTarArchive(APP_DIR,fileList);
            FileUtils.deleteTarget(APP_DIR+File.separator+APP_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static  void collectFile(File file,String APP_DIR) {
        if (file.isDirectory() == false) {
            String s = file.getAbsolutePath();

            File f=new File(s);
            fileList.add(f);
            s=s.replace(APP_DIR,"");
            Log.e("file",s);
           }

        else{


            listFile(file,APP_DIR);
        }
    }

    private static void listFile(File parent,String APP_DIR)
    {
        File[] children = parent.listFiles();
        if (children != null) {
            for(File child: children)
            {
                collectFile(child,APP_DIR);
            }
        }
    }

    /**
     * Removes every occurrence of APP_DIR, not only the leading one. Example: APP_DIR
     * /sdcard/B/app and file /sdcard/B/app/pkg/files/a give the entry name /pkg/files/a.
     */
    private static  String relativePath(String s,String APP_DIR){
        return s.replace(APP_DIR,"");
    }

    public static void createTarArchive(String APP_DIR,ArrayList<File> files) throws Exception
    {
        FileOutputStream dest = new FileOutputStream(APP_DIR+File.separator+"appdata.tar");
        TarOutputStream out = new TarOutputStream(new BufferedOutputStream(dest));
        try {
            for(File f: files)
            {
                out.putNextEntry(new TarEntry(f, relativePath(f.getAbsolutePath(),APP_DIR)));

                BufferedInputStream origin = new BufferedInputStream(new FileInputStream(f));
                try {
                    int count;
                    byte[] data=new byte[2048];
                    while ((count = origin.read(data)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.flush();
                } finally {
                    origin.close();
                }

            }
        } finally {
            out.close();
        }


    }


    public static void unTar(String APP_DIR) throws IOException
    {
        final String inputFile=APP_DIR+File.separator+"appdata.tar";
        final String outputDirectory=APP_DIR;
        File inputFileData = new File(inputFile);
        TarInputStream tis = new TarInputStream(new BufferedInputStream(new FileInputStream(inputFileData)));
        try {
            TarEntry tarEntry;
            while ((tarEntry = tis.getNextEntry()) != null) {
                System.out.println("Extracting: " + tarEntry.getName());
                int count;
                byte data[] = new byte[2048];
                // Directory entries only create folders. For a file entry, the folders named
                // before the last slash are created first so the file can be opened; for example,
                // pkg/files/a makes pkg/files.
                if (tarEntry.isDirectory()) {
                    resolveEntry(outputDirectory, tarEntry.getName()).mkdirs();
                    continue;
                } else {
                    final int i = tarEntry.getName().lastIndexOf('/');
                    if (i != -1) {
                        resolveEntry(outputDirectory,
                                tarEntry.getName().substring(0, i)).mkdirs();
                    }
                }

                // Every output path goes through resolveEntry, so one entry that resolves outside
                // APP_DIR stops the whole extraction with an IOException.
                FileOutputStream fos = new FileOutputStream(resolveEntry(outputDirectory, tarEntry.getName()));
                BufferedOutputStream dest = new BufferedOutputStream(fos);
                try {
                    while ((count = tis.read(data)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                } finally {
                    dest.close();
                }
            }
        } finally {
            tis.close();
        }
    }

    /**
     * Canonical paths collapse .. and links, so the check compares resolved locations: the target
     * must equal the base or start with the base plus a separator. Example: base /b/app with name
     * ../x resolves to /b/x and throws, and the added separator keeps /b/app2 from counting as
     * inside /b/app.
     */
    private static File resolveEntry(String outputDirectory, String name) throws IOException {
        String basePath = new File(outputDirectory).getCanonicalPath();
        File target = new File(outputDirectory + "/" + name);
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Tar entry is outside of the target directory: " + name);
        }
        return target;
    }
}
