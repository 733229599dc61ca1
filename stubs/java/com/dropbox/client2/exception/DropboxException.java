/* Stand-in for the Dropbox Android SDK v1 DropboxException: base of every Dropbox error. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
