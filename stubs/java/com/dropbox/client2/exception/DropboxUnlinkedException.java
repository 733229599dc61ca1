/* Stand-in for the Dropbox Android SDK v1 DropboxUnlinkedException: a call made while signed out. */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("Session is not linked");
    }
}
