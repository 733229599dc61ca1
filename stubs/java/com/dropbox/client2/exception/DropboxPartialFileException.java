/* Stand-in for the Dropbox Android SDK v1 DropboxPartialFileException: a transfer that was cut off. */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
    public DropboxPartialFileException(String message) {
        super(message);
    }
}
