/*
 * Stand-in for the Dropbox Android SDK v1 AndroidAuthSession: sign-in always succeeds here; finishing
 * it issues a random access token, and the session is linked while it holds a token.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private String token;
    private boolean signedIn;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    /** Starts sign-in; the user's sign-in is taken as done. */
    public void startOAuth2Authentication(Context context) {
        // Opens no sign-in screen, unlike the SDK, which starts its auth activity.
        signedIn = true;
    }

    /** True when a sign-in succeeded and is not yet finished. */
    public boolean authenticationSuccessful() {
        return signedIn;
    }

    /** Finishes the sign-in by issuing a new access token. */
    public void finishAuthentication() {
        if (!signedIn) throw new IllegalStateException("No pending sign-in");
        signedIn = false;
        token = UUID.randomUUID().toString();
    }

    public String getOAuth2AccessToken() {
        return token;
    }

    public void setOAuth2AccessToken(String token) {
        this.token = token;
    }

    public boolean isLinked() {
        return token != null;
    }

    /** Signs out by dropping the token. */
    public void unlink() {
        token = null;
    }
}
