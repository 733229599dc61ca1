/* Stand-in for the Dropbox Android SDK v1 DropboxServerException: an error status from the account's storage. */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    /** The status code. */
    public int error;
    public Error body = new Error();

    /** The error text sent with the status. */
    public static class Error {
        public String error;
        public String userError;
    }

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
        body.error = message;
    }
}
