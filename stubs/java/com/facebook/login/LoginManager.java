/*
 * Stand-in for the Facebook SDK's LoginManager (see com/facebook/FacebookSdk): a log-in signs in
 * the test user at once and hands the result to the callback on the main thread.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.TestUser;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void logIn(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        LoginResult result = new LoginResult(TestUser.logIn(permissions));
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
        }
    }
}
