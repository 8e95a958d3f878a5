// Stand-in for Facebook SDK's LoginManager: no Facebook here; a test sets the token the Facebook account hands out.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private String accountToken;

    public static LoginManager getInstance() { return instance; }

    /** The token a login hands back, as Facebook would for the signed-in account; null = the user cancels. */
    public void setAccountToken(String token) { accountToken = token; }

    public void logIn(FacebookCallback<LoginResult> callback) {
        if (accountToken == null) {
            callback.onCancel();
            return;
        }
        AccessToken.setCurrentAccessToken(new AccessToken(accountToken));
        callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }
}
