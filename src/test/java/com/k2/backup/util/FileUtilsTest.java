/*
 * Unit tests of FileUtils and SimpleCrypto against a temporary folder: reading text, listing
 * backups, deleting trees, and repeatable encryption.
 */
package com.k2.backup.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingFileReadsAsEmptyText() {
        // A missing file reads as "" rather than throwing.
        assertEquals("", FileUtils.readTextFromFile(new File(tmp.getRoot(), "none.json").getPath()));
    }

    @Test
    public void onlyFoldersWithBackupPropertiesAreBackups() throws Exception {
        tmp.newFolder("old", "x");
        new File(tmp.getRoot(), "old/backProp.json").createNewFile();
        tmp.newFolder("new");
        new File(tmp.getRoot(), "new/mainBackProp.json").createNewFile();
        tmp.newFolder("SMS");
        tmp.newFile("backupLog.txt");
        java.util.ArrayList<String> list = FileUtils.getRestoreFileList(tmp.getRoot().getPath());
        Collections.sort(list);
        assertEquals(java.util.Arrays.asList("new", "old"), list);
    }

    /**
     * A folder that cannot be listed makes getRestoreFileList throw NullPointerException instead
     * of returning an empty list.
     */
    @Test(expected = NullPointerException.class)
    public void unlistableFolderThrowsWhatCallersCatch() {
        FileUtils.getRestoreFileList(new File(tmp.getRoot(), "missing").getPath());
    }

    @Test
    public void deleteTargetRemovesAFolderTree() throws Exception {
        File dir = tmp.newFolder("b", "pkg");
        new File(dir, "app.apk").createNewFile();
        // deleteTarget returns 0 once the whole tree, including nested files, is gone.
        assertEquals(0, FileUtils.deleteTarget(new File(tmp.getRoot(), "b").getPath()));
        assertFalse(new File(tmp.getRoot(), "b").exists());
    }

    @Test
    public void encryptionIsRepeatableAndBoundToTheKey() {
        // The same text and key always give the same output, so a stored value can be checked by
        // encrypting again; changing the key changes the output.
        String stored = SimpleCrypto.runEncryption("system_apps", "device-1");
        assertEquals(stored, SimpleCrypto.runEncryption("system_apps", "device-1"));
        assertNotEquals(stored, SimpleCrypto.runEncryption("system_apps", "device-2"));
    }
}
