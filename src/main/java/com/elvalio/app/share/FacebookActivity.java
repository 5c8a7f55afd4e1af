/*
 * Lets a signed-in user share a workout on Facebook. A login button asks for read and publish
 * permissions; once logged in, a layout offers posting to the user's own feed or opening the
 * friend or page pickers. The link, name, caption and description extras of the starting intent go
 * into the own-feed post or are passed unchanged to the picker activities. The login button
 * reports through callbackManager, so onActivityResult must forward results to it for the login
 * callback to run. onResume decides which of the two views to hide from whether a current access
 * token exists, while a successful login swaps them directly.
 */
package com.elvalio.app.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class FacebookActivity extends Activity {

    private static final String TAG = "FacebookActivity";
    /**
     * Combined at startup with PUBLISH_PERMISSIONS into one list for the login button.
     */
    private static final String[] READ_PERMISSIONS = { "email", "user_birthday", "read_custom_friendlists", "user_friends", "user_location", "user_gender", };
    private static final String[] PUBLISH_PERMISSIONS = { "publish_actions", "publish_stream", "publish_checkins" };

    private LoginButton facebookLoginButton;
    private LinearLayout loggedInLayout;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.workout_share_facebook);
        getActionBar().setTitle(R.string.facebook);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        LayerDrawable actionBarBgLd = (LayerDrawable) getResources().getDrawable(R.drawable.ui_actionbar_bg);
        getActionBar().setBackgroundDrawable(actionBarBgLd);

        loggedInLayout = (LinearLayout) findViewById(R.id.facebook_logged_in);
        facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        // Login asks for READ_PERMISSIONS and, for the wall posts, PUBLISH_PERMISSIONS.
        List<String> permissions = new ArrayList<>(Arrays.asList(READ_PERMISSIONS));
        permissions.addAll(Arrays.asList(PUBLISH_PERMISSIONS));
        // With six read names and three publish names, the login button asks for nine permissions
        // in all.
        facebookLoginButton.setPermissions(permissions.toArray(new String[0]));

        // Shared with onActivityResult, which hands each activity result to this manager so the
        // registered login callback is invoked.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Each successful login stores "YES" under the "license_agreement" preference
                // before the views are switched.
                PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
                // Swaps the views right away, so the user does not have to wait for onResume to
                // see the sharing options.
                facebookLoginButton.setVisibility(View.GONE);
                loggedInLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                // A cancelled login is only logged, and both views stay as they were.
                DebugLog.i(TAG, "Facebook Login onCancel()");
            }

            @Override
            public void onError(FacebookException exception) {
                // Errors are only logged; the user sees no message and the login button stays
                // visible.
                DebugLog.e(TAG, "Facebook Login onError(): " + exception);
            }

        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The icon's bounds are set to twice its intrinsic size, so a 24-pixel icon is drawn at 48
        // pixels. setCompoundDrawables uses these bounds as given.
        Drawable fbButtonDrawable = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        fbButtonDrawable.setBounds(0, 0, fbButtonDrawable.getIntrinsicWidth() * 2,
                fbButtonDrawable.getIntrinsicHeight() * 2);
        facebookLoginButton.setTextSize(25);
        facebookLoginButton.setCompoundDrawables(fbButtonDrawable, null, null, null);
        facebookLoginButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(
                R.dimen.fb_margin_override_textpadding));
        // Padding comes from dimension resources on the left, top and bottom, and the right side
        // is set to 0.
        facebookLoginButton.setPadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0,
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each branch hides only one view, so the other keeps whatever visibility it already has:
        // the layout default, or the state a successful login set.
        if (AccessToken.getCurrentAccessToken() != null) {
            facebookLoginButton.setVisibility(View.GONE);
        } else {
            loggedInLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the login button's callback would never receive the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up finishes the activity and returns false, not true.
        case android.R.id.home:
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the clicked view's id, and any other id does nothing. Both picker branches
     * copy the same four extras so the next screen can build the same post.
     */
    public void buttonClicked(View v) {
        if (v.getId() == R.id.your_wall_button) {
            postToUsersWall();
        }
        else if (v.getId() == R.id.friend_button) {
            Intent intent = new Intent(getApplicationContext(), FacebookFriendsList.class);
            intent.putExtra("link", getIntent().getStringExtra("link"));
            intent.putExtra("name", getIntent().getStringExtra("name"));
            intent.putExtra("caption", getIntent().getStringExtra("caption"));
            intent.putExtra("description", getIntent().getStringExtra("description"));
            startActivity(intent);
        }
        else if (v.getId() == R.id.page_button) {
            Intent intent = new Intent(getApplicationContext(), FacebookPagesList.class);
            intent.putExtra("link", getIntent().getStringExtra("link"));
            intent.putExtra("name", getIntent().getStringExtra("name"));
            intent.putExtra("caption", getIntent().getStringExtra("caption"));
            intent.putExtra("description", getIntent().getStringExtra("description"));
            startActivity(intent);
        }
    }

    // Posts a workout to user's own wall
    private void postToUsersWall() {
        // The post body is built from the four extras of the intent that started this activity.
        JSONObject postJSON = new JSONObject();
        JSONUtils.put(postJSON, "link", getIntent().getStringExtra("link"));
        JSONUtils.put(postJSON, "name", getIntent().getStringExtra("name"));
        JSONUtils.put(postJSON, "caption", getIntent().getStringExtra("caption"));
        JSONUtils.put(postJSON, "description", getIntent().getStringExtra("description"));

        // Posts to the signed-in user's own feed with the current token. The outcome is shown only
        // as a short toast.
        GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), // AccessToken
                "me/feed",  // Graph Path
                postJSON, // JSON object representing the post
                new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Success is judged only by whether the response carries an error.
                        if (response.getError() == null) {
                            Toast.makeText(getApplicationContext(), R.string.wall_post_made, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), R.string.no_wall_post_made, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        request.executeAsync();
    }
}
