/*
 * Stand-in for the Facebook SDK's ShareDialog (see com/facebook/FacebookSdk): showing it posts the
 * content to the signed-in user's feed at once and reports the new post, or the error, to the
 * callback.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /** The stand-in shares every kind of content. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", content.toPost(), response -> {
            if (callback == null) {
                return;
            }
            if (response.getError() != null) {
                callback.onError(new FacebookException(response.getError().getErrorMessage()));
            } else {
                callback.onSuccess(new Sharer.Result(response.getJSONObject().optString("id")));
            }
        }).executeAsync();
    }
}
