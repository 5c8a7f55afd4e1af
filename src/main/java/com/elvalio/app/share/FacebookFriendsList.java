/*
 * Lists the user's friends from the Graph API and, when a row is tapped, posts the workout to that
 * friend's feed. The post is built from the starting intent's link, name, caption and description
 * extras. onCreate sets up a ShareDialog bound to a CallbackManager, creates an empty friendsList,
 * attaches the adapter and only then starts the asynchronous fetch. The fetch callback replaces
 * friendsList and notifies the adapter. The adapter and onItemClick both read entries from that
 * shared array by row position, so the list rows and the array indexes always match.
 */
package com.elvalio.app.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;
import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.AlertUtil;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendsList extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "FacebookFriendsList";
    /**
     * The %s is replaced with a row's "id" value, giving that account's large profile picture.
     */
    private static final String FRIEND_FACEBOOK_PROFILE_PIC_URL = "https://graph.facebook.com/%s/picture?type=large";

    private FriendListAdapter friendListAdapter;
    private ListView friendsListView;
    /**
     * Read by the adapter and by onItemClick. It is set to an empty array in onCreate and then
     * replaced as a whole by the fetch callback, so it is not null after onCreate.
     */
    private JSONArray friendsList;
    /**
     * onActivityResult forwards results here so the share dialog's callback can run.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.workout_share_facebook_friends_list);
        getActionBar().setTitle(R.string.share_with_friends);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        LayerDrawable actionBarBgLd = (LayerDrawable) getResources().getDrawable(R.drawable.ui_actionbar_bg);
        getActionBar().setBackgroundDrawable(actionBarBgLd);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // All three share outcomes are only logged; none of them changes the screen or tells the
        // user.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onSuccess(Sharer.Result result) {
                DebugLog.i(TAG, "onSuccess: " + result);
            }

            @Override
            public void onCancel() {
                DebugLog.i(TAG, "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                DebugLog.e(TAG, "onError: " + error);
            }

        });

        // Must be set before the adapter is attached, because getCount calls friendsList.length()
        // as soon as the list view asks for rows.
        friendsList = new JSONArray();
        friendListAdapter = new FriendListAdapter(this);

        friendsListView = (ListView) findViewById(R.id.friends_list);
        friendsListView.setOnItemClickListener(this);
        friendsListView.setAdapter(friendListAdapter);

        // Starts after the adapter is in place, so the callback's notifyDataSetChanged refreshes a
        // list that is already bound.
        fetchFriendList();
    }

    /**
     * Shows a progress dialog, then fetches friends asynchronously. The callback dismisses the
     * dialog and replaces friendsList with the returned array as a whole, or an empty one if none
     * came back.
     */
    private void fetchFriendList() {
        AlertUtil.showProgress(this, getString(R.string.fetching_friends_list), getString(R.string.please_wait_));
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {

            @Override
            public void onCompleted(JSONArray array, GraphResponse response) {
                AlertUtil.dismissProgress();
                friendsList = array != null ? array : new JSONArray();
                // Makes the ListView ask getCount again and redraw its rows from the new array.
                friendListAdapter.notifyDataSetChanged();
            }
        }).executeAsync();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            // Up finishes the activity and returns false.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needed for the share dialog callback registered in onCreate to receive its result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // The row position is used directly as the index into friendsList, the same mapping
        // getView uses.
        JSONObject friendInfo = JSONUtils.getJSONObjectFromArray(friendsList, position);
        String facebookId = JSONUtils.getString(friendInfo, "id");

        postToFriendsWall(facebookId);
    }

    // Post a workout to the friends wall
    private void postToFriendsWall(String facebookId) {
        JSONObject postJSON = new JSONObject();
        JSONUtils.put(postJSON, "link", getIntent().getStringExtra("link"));
        JSONUtils.put(postJSON, "name", getIntent().getStringExtra("name"));
        JSONUtils.put(postJSON, "caption", getIntent().getStringExtra("caption"));
        JSONUtils.put(postJSON, "description", getIntent().getStringExtra("description"));

        // A friend id of "42" gives the graph path "42/feed".
        String graphPath = facebookId + "/feed";
        GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), // AccessToken
                graphPath,  // Graph Path
                postJSON, // JSON object representing the post
                new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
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

    private void shareContent() {
        // The Open Graph course is built from fixed values: 100 seconds, 12 miles and a speed of 5
        // m/s.
        int duration = 100; // length of workout in seconds

        // Create an object
        ShareOpenGraphObject course =
                new ShareOpenGraphObject.Builder()
                        .putString("og:type", "fitness.course")
                        .putString("og:title", "New bike ride")
                        .putString("og:description", "Bike Workout.")
                        .putInt("fitness:duration:value", duration)
                        .putString("fitness:duration:units", "s")
                        .putInt("fitness:distance:value", 12)
                        .putString("fitness:distance:units", "mi")
                        .putInt("fitness:speed:value", 5)
                        .putString("fitness:speed:units", "m/s")
                        .build();


        // Create an action
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("fitness.bikes")
                .putObject("fitness:course", course)
                .build();

        // Create the content
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("fitness:course")
                .setAction(action)
                .build();

        // The dialog is shown only when canShow returns true; otherwise the method does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        }
    }

    /**
     * Holds the two child views of one row, so a recycled row does not need new findViewById
     * lookups.
     */
    private static class ViewHolder {
        ImageView profilePic;
        TextView profileName;
    }

    /**
     * Holds no data of its own and reads the outer friendsList on every call, so swapping that
     * field and calling notifyDataSetChanged is enough to refresh it.
     */
    public class FriendListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FriendListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return friendsList.length();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // Returns null; callers look up entries by position in friendsList instead.
            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject friendInfo = JSONUtils.getJSONObjectFromArray(friendsList, position);

            ViewHolder holder;
            // A row view is inflated and given a holder only the first time. Recycled views reuse
            // the holder stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.workout_share_facebook_friends_list_item, null);

                holder = new ViewHolder();
                holder.profilePic = (ImageView) convertView.findViewById(R.id.profile_pic);
                holder.profileName = (TextView) convertView.findViewById(R.id.profile_name);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            String friendName = JSONUtils.getString(friendInfo, "name");
            // Builds the picture address from this friend's id.
            String profilePicUrl = String.format(FRIEND_FACEBOOK_PROFILE_PIC_URL, JSONUtils.getString(friendInfo, "id"));

            DebugLog.i(TAG, "Profile Pic: " + profilePicUrl);

            holder.profileName.setText(friendName);
            // Picasso loads the image asynchronously. When a recycled row gets a new image, it
            // cancels the earlier request for the same ImageView.
            Picasso.get().load(profilePicUrl).into(holder.profilePic);

            return convertView;
        }

    }
}
