package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for Google Drive (server and sign-in cannot be had here): a folder named by the system
 * property drive.root (default <java.io.tmpdir>/drive-root) stands for the account.
 */
public class DriveClient {

    private final File root = new File(System.getProperty("drive.root",
            System.getProperty("java.io.tmpdir") + File.separator + "drive-root"));

    /**
     * Stores file at remotePath in the account, replacing what is there.
     */
    public void upload(String remotePath, File file) throws IOException {
        File target = new File(root, remotePath);
        target.getParentFile().mkdirs();
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
