/*
 * Manages one Dropbox login shared through static fields. The session and API are created lazily
 * and loaded with any token saved in the dropbox_prefs preferences. startAuthentication opens the
 * OAuth2 flow when the session is not linked; after the user returns, wasAuthenticationSuccessful
 * completes the flow and saves the token. logOut unlinks the session and wipes the saved values.
 */
package com.k2.backup.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.k2.backup.App;

public class DropBoxHelper {
    private static final String TAG = DropBoxHelper.class.getSimpleName();
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY"; // Dropbox api key
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET"; // Dropbox api secret
    private static final String ACCOUNT_PREFS_NAME = "dropbox_prefs"; //shared preferences
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    static AndroidAuthSession session;
    static DropboxAPI<AndroidAuthSession> mApi;


    public static void startAuthentication(Context context) {
        if(session==null)
            session=buildSession();
        if(mApi== null)
            mApi=new DropboxAPI<>(session);
        if (!isAuthenticated()) {
            mApi.getSession().startOAuth2Authentication(context);
        }
    }

    /**
     *
     * @return {@link DropboxAPI}: The dropbox API
     */
    public static DropboxAPI<AndroidAuthSession> getApi() {
        // mApi is created on first use by startAuthentication or isAuthenticated, so this returns
        // null until one of them has run.
        return mApi;
    }

    public static boolean isAuthenticated() {
        if(session==null)
            session=buildSession();
        if(mApi== null)
            mApi=new DropboxAPI<>(session);
        return mApi.getSession().isLinked();
    }

    private static AndroidAuthSession buildSession() {

        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);

        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }

    private static void loadAuth(AndroidAuthSession session) {
        SharedPreferences prefs = App.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        // A missing or empty key or secret leaves the session unlinked, and only a key equal to
        // the oauth2: marker leads to the secret being used as the token.
        if (key == null || secret == null || key.length() == 0 || secret.length() == 0) return;

        if (key.equals("oauth2:")) {
            // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
            session.setOAuth2AccessToken(secret);
        }
    }

    public static boolean wasAuthenticationSuccessful() {
        // Uses mApi directly, so startAuthentication or isAuthenticated must have run first.
        // Returns false when the flow did not succeed or when finishing it throws
        // IllegalStateException; the token is saved only on success.
        AndroidAuthSession session = mApi.getSession();
        boolean isOk = false;
        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();

                // Store it locally in our app for later use
                storeAuth(session);
                isOk = true;
            } catch (IllegalStateException e) {
                isOk = false;
            }
        }

        return isOk;

    }

    private static void storeAuth(AndroidAuthSession session) {
        String oauth2AccessToken = session.getOAuth2AccessToken();
        // Nothing is written when the session has no OAuth2 token; otherwise the marker and token
        // are saved together so loadAuth can restore them.
        if (oauth2AccessToken != null) {
            SharedPreferences prefs = App.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, "oauth2:");
            edit.putString(ACCESS_SECRET_NAME, oauth2AccessToken);
            edit.apply();
            return;
        }
    }

    private static void clearKeys() {
        SharedPreferences prefs = App.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        // Clears every entry in dropbox_prefs, not only the two auth values.
        edit.clear();
        edit.apply();
    }

    public static void logOut() {
        if(isAuthenticated()) {
            mApi.getSession().unlink();
        }

        // Unlinking is skipped when the session is not linked, but the saved values are cleared
        // either way.
        clearKeys();
    }

}
