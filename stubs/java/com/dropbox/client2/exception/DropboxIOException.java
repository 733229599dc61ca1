/* Stand-in for the Dropbox Android SDK v1 DropboxIOException: reading or writing failed. */
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {
    public DropboxIOException(IOException cause) {
        super(cause);
    }
}
