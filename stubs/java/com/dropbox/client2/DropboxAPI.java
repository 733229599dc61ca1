/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2.DropboxAPI): the account's storage is
 * a local folder named by the system property "dropbox.root" (default <java.io.tmpdir>/dropbox-root).
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** A file or folder; contents lists a folder's children when asked for. */
    public static class Entry {
        public long bytes;
        public boolean isDir;
        public String modified;
        public String path;
        public String size;
        public List<Entry> contents;

        /** The last part of the path. */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** What getFile fetched. */
    public static class DropboxFileInfo {
        private final String mimeType;

        DropboxFileInfo(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /** A pending upload; {@link #upload()} writes the file. */
    public static class UploadRequest {
        private final File f;
        private final InputStream is;
        private final long length;
        private final ProgressListener listener;

        UploadRequest(File f, InputStream is, long length, ProgressListener listener) {
            this.f = f;
            this.is = is;
            this.length = length;
            this.listener = listener;
        }

        /** Writes the file, creating its parent folders, and returns its new metadata. */
        public Entry upload() throws DropboxException {
            f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) {
                copy(is, os, length, listener);
            } catch (IOException e) {
                throw new DropboxIOException(e);
            }
            return entry(f, false);
        }
    }

    /** Metadata of a path; a folder's children are listed when list is true. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // fileLimit, hash and rev are ignored in this stub; the SDK uses them to cap a listing,
        // answer an unchanged folder with a 304 error, and pick a revision.
        return entry(existing(path), list);
    }

    /** Copies the file at path into os. */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        // rev is ignored here, so the current file is always returned; the SDK fetches the given
        // revision.
        File f = existing(path);
        if (f.isDirectory()) throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path is a folder: " + path);
        try (InputStream in = new FileInputStream(f)) {
            copy(in, os, f.length(), listener);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        return new DropboxFileInfo(mime == null ? "application/octet-stream" : mime);
    }

    /** An upload that replaces any file at path. */
    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener)
            throws DropboxException {
        return new UploadRequest(file(path), is, length, listener);
    }

    /** Removes a file, or a folder with everything in it. */
    public void delete(String path) throws DropboxException {
        remove(existing(path));
    }

    private File file(String path) throws DropboxUnlinkedException {
        if (!session.isLinked()) throw new DropboxUnlinkedException();
        return new File(root(), path);
    }

    private File existing(String path) throws DropboxException {
        File f = file(path);
        if (!f.exists()) throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "File not found: " + path);
        return f;
    }

    private static File root() {
        File root = new File(System.getProperty("dropbox.root", System.getProperty("java.io.tmpdir") + "/dropbox-root"));
        root.mkdirs();
        return root;
    }

    private static Entry entry(File f, boolean list) {
        Entry e = new Entry();
        e.path = "/" + root().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        e.isDir = f.isDirectory();
        e.bytes = e.isDir ? 0 : f.length();
        e.size = e.bytes < 1024 ? e.bytes + " bytes" : e.bytes < 1 << 20 ? String.format(Locale.US, "%.1f KB", e.bytes / 1024.0)
                : String.format(Locale.US, "%.1f MB", e.bytes / 1048576.0);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        e.modified = format.format(new Date(f.lastModified()));
        if (e.isDir && list) {
            e.contents = new ArrayList<>();
            File[] children = f.listFiles();
            Arrays.sort(children);
            for (File c : children) e.contents.add(entry(c, false));
        }
        return e;
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0, last = System.currentTimeMillis();
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            done += n;
            if (listener != null && System.currentTimeMillis() - last >= listener.progressInterval()) {
                listener.onProgress(done, total);
                last = System.currentTimeMillis();
            }
        }
        if (listener != null) listener.onProgress(done, total);
    }

    private static void remove(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) remove(c);
        f.delete();
    }
}
