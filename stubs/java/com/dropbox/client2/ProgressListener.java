/* Stand-in for the Dropbox Android SDK v1 ProgressListener: told how far a transfer has got. */
package com.dropbox.client2;

public abstract class ProgressListener {
    /** Called with the bytes done so far, at most once per progressInterval() milliseconds. */
    public abstract void onProgress(long bytes, long total);

    /** Milliseconds between onProgress calls. */
    public long progressInterval() {
        return 500;
    }
}
